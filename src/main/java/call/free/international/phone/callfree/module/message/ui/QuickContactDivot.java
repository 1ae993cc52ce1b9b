/*
 * Adds no behaviour to QuickContactBadge; its two-argument constructor is the one layout inflation
 * calls for views declared in XML.
 */
package call.free.international.phone.callfree.module.message.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.QuickContactBadge;

/**
 * Avatar of a message row.
 */
public class QuickContactDivot extends QuickContactBadge {

    public QuickContactDivot(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
