/*
 * Thin static wrappers, with no state kept between calls: each method builds one Snackbar or Toast
 * and shows it at once, except the makeToast and makeText forms, which hand it back for the caller
 * to show.
 */
package toast;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;

/**
 * Short messages: the View overloads show a Snackbar under that view's screen, the Context ones a
 * Toast. The makeText and makeToast forms return the Toast unshown.
 */
public final class ToastUtils {

    /**
     * Private, so the class is never instantiated.
     */
    private ToastUtils() {
    }

    /**
     * Snackbar.make searches upward from view for a parent layout to attach to, so view must
     * already be in a window's hierarchy.
     */
    public static void show(View view, CharSequence text) {
        Snackbar.make(view, text, Snackbar.LENGTH_SHORT).show();
    }

    public static void showMessage(View view, CharSequence text) {
        Snackbar.make(view, text, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Tapping the action runs listener and dismisses the Snackbar.
     */
    public static void showWithAction(View view, CharSequence text, CharSequence actionLabel, int actionColor, View.OnClickListener listener) {
        Snackbar.make(view, text, Snackbar.LENGTH_LONG).setAction(actionLabel, listener).setActionTextColor(actionColor).show();
    }

    public static void show(Activity activity, CharSequence text) {
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Activity activity, CharSequence text) {
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Despite taking a View, this shows a Toast through the view's context, not a Snackbar.
     */
    public static void showToast(View view, CharSequence text) {
        Toast.makeText(view.getContext(), text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Nothing appears until the caller calls show().
     */
    public static Toast makeToast(Context context, CharSequence text, int duration) {
        return Toast.makeText(context, text, duration);
    }

    public static Toast makeText(Context context, CharSequence text, int duration) {
        return Toast.makeText(context, text, duration);
    }

    /**
     * resId names a string resource; an unknown id throws Resources.NotFoundException.
     */
    public static Toast makeText(Context context, int resId, int duration) {
        return Toast.makeText(context, resId, duration);
    }
}
