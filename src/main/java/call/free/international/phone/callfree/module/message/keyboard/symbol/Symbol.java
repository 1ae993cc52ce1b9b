/*
 * Plain data holder for one symbol page: a name plus the list of symbol strings on that page,
 * filled in by JSON parsing.
 */
package call.free.international.phone.callfree.module.message.keyboard.symbol;

import java.util.ArrayList;

public class Symbol {
    public String name;
    public ArrayList<String> contents;

    public Symbol() {
        this.contents = new ArrayList<String>();
    }
}
