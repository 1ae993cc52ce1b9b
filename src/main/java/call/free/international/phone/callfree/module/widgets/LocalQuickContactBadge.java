package call.free.international.phone.callfree.module.widgets;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.QuickContactBadge;

/**
 * Avatar badge that opens the quick contact card of the contact it is assigned to.
 */
public class LocalQuickContactBadge extends QuickContactBadge {

    public LocalQuickContactBadge(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Assigns the contact by its lookup Uri; null clears it.
     */
    public void setLookupUri(Uri lookupUri) {
        assignContactUri(lookupUri);
    }

    /**
     * Assigns the contact by its Uri; null clears it.
     */
    public void setImageUri(Uri contactUri) {
        assignContactUri(contactUri);
    }

    /**
     * Assigns the contact by phone number, looked up on click when lazyLookup is true.
     */
    public void assignContact(String phoneNumber, boolean lazyLookup) {
        assignContactFromPhone(phoneNumber, lazyLookup);
    }

    public void clearContact() {
        assignContactUri(null);
    }
}
