/*
 * Holds the result of one contact lookup. A new instance already carries placeholder values, so a
 * caller that finds no match can use it as is.
 */
package call.free.international.phone.callfree.module.dial.calling;

import android.net.Uri;

public class ContactData {
    /**
     * Stays Uri.EMPTY until a lookup sets a contact URI.
     */
    private Uri contactUri = Uri.EMPTY;
    private String name = "Private Number";//private number
    /**
     * There is no getter for this value; only toString reads it.
     */
    private String number = "";

    public ContactData() {

    }

    public Uri getContactUri() {
        return contactUri;
    }

    public void setContactUri(Uri contactUri) {
        this.contactUri = contactUri;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    @Override
    public String toString() {
        return "ContactData{" +
                "contactUri=" + contactUri +
                ", name='" + name + '\'' +
                ", number='" + number + '\'' +
                '}';
    }
}
