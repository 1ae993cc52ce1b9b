/*
 * Posted by the dial page, it clears the preference that asks for the tip, builds the popup and
 * stores it in FragmentDial.popupWindow. It then places the popup just above the credit key.
 */
package call.free.international.phone.callfree.module.dial;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import call.free.international.phone.call.R;
import call.free.international.phone.callfree.tools.AppPrefs;

/**
 * Shows the "tap to get credits" tip above the credit key once; tapping the tip or the key opens
 * the Credits tab. The tip is dismissed with the dialpad (FragmentDial.dismissPopup).
 */
class CreditTipRunnable implements Runnable {
    private final FragmentDial fragment;

    CreditTipRunnable(FragmentDial fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        // A posted run can fire after the fragment is detached or its view is gone. The tip is
        // then skipped and the preference stays set.
        if (fragment.getActivity() == null || fragment.getView() == null || fragment.creditImage == null) {
            return;
        }
        // The preference is cleared before the popup is built, so no later run shows the tip
        // again.
        AppPrefs.getInstance().getPrefs().edit().putBoolean("pref_dial_show_tap_to_get_credit", false).apply();
        View contentView = fragment.getLayoutInflater().inflate(R.layout.tap_to_get_credit_popup, null);
        ((TextView) contentView.findViewById(R.id.popup_content_tv)).setText(R.string.dial_tap_to_get_credit);
        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.dismissPopup();
                // The tip goes through the fragment's own click handler with the credit key's
                // view, so tapping it acts exactly like tapping the key.
                fragment.onClick(fragment.getView().findViewById(R.id.dialpad_credit_layout));
            }
        });
        // popupWindow holds only one popup, so any open one is closed before the field is
        // overwritten; otherwise the reference to it would be lost.
        fragment.dismissPopup();
        fragment.popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // The background drawable is what lets setOutsideTouchable close the tip when the user
        // touches outside it.
        fragment.popupWindow.setBackgroundDrawable(fragment.getResources().getDrawable(R.drawable.dial_tip_background));
        fragment.popupWindow.setOutsideTouchable(true);
        int[] location = new int[2];
        fragment.creditImage.getLocationOnScreen(location);
        int tipHeight = fragment.getResources().getDimensionPixelOffset(R.dimen.dial_tip_height);
        // The tip's top-left corner sits at the key's screen x, dial_tip_height pixels above the
        // key's top. For example, a key at (40, 900) with a 120 px tip puts the tip at (40, 780).
        fragment.popupWindow.showAtLocation(fragment.creditImage, Gravity.TOP | Gravity.START,
                location[0], location[1] - tipHeight);
    }
}
