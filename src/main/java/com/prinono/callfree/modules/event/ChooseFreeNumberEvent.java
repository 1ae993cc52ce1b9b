/*
 * Plain event object that carries one number string in a public field.
 */
package com.prinono.callfree.modules.event;

public class ChooseFreeNumberEvent {
    public String number;

    public ChooseFreeNumberEvent(String number) {
        this.number = number;
    }

}
