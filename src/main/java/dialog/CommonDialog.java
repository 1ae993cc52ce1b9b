/*
 * Lays out a dialog in code as a vertical column: an optional bold title, an optional custom view,
 * then a right-aligned row of buttons whose clicks call the ButtonCallback held in Params. Builder
 * and DialogBuilder both fill one Params and pass it to the private constructor. DialogBuilder
 * wraps its DialogButtonListener in a ButtonCallback. A zero color resource id leaves the text
 * view's default color.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A titled dialog around one content view, with up to two text buttons (a button shows only when
 * it has a text). Built with Builder (content view or layout, ButtonCallback) or DialogBuilder
 * (custom view, DialogButtonListener); colors are color resource ids. Buttons do not dismiss the
 * dialog themselves: the callback decides.
 */
public class CommonDialog extends Dialog {

    public interface DialogButtonListener {
        void onPositive(CommonDialog dialog);

        void onNegative(CommonDialog dialog);
    }

    public abstract static class ButtonCallback {
        public void onPositive(CommonDialog dialog) {
        }

        public void onNegative(CommonDialog dialog) {
        }
    }

    private final View customView;

    /**
     * The layout is read from p once, here, but the button lambdas read p.callback at click time,
     * so a later callback(...) on the same builder changes what these buttons call.
     */
    private CommonDialog(Params p) {
        super(p.context);
        // Must come before setContentView, because Android requires window features to be
        // requested before the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.customView = p.customView;
        Context context = p.context;
        int pad = dp(context, 20);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, dp(context, 8));

        // With no title, no title view is added; the title text comes only from a string resource
        // id.
        if (p.title != null) {
            TextView title = new TextView(context);
            title.setText(p.title);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            if (p.titleColorRes != 0) {
                // Resources.getColor resolves a resource id to a color value, so passing a raw
                // color value here fails the lookup.
                title.setTextColor(context.getResources().getColor(p.titleColorRes));
            }
            title.setPadding(0, 0, 0, dp(context, 12));
            root.addView(title);
        }

        if (customView != null) {
            // The view always gets fresh LinearLayout params, so any layout params it carried,
            // such as an inflated root's size, are replaced.
            root.addView(customView, new LinearLayout.LayoutParams(p.customViewWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.END);
        buttons.setPadding(0, dp(context, 12), 0, 0);
        // The negative button is added before the positive one, so with END gravity the positive
        // button ends up rightmost.
        if (p.negativeText != null) {
            // With no callback set, the empty ButtonCallback from Params handles the click, and
            // the dialog stays open.
            buttons.addView(button(context, p.negativeText, p.negativeColorRes, v -> p.callback.onNegative(this)));
        }
        if (p.positiveText != null) {
            buttons.addView(button(context, p.positiveText, p.positiveColorRes, v -> p.callback.onPositive(this)));
        }
        root.addView(buttons);
        setContentView(root);
    }

    /**
     * The view given through contentView, contentLayout or customView, so callers can find its
     * inner views after build.
     */
    public View getCustomView() {
        return customView;
    }

    private static TextView button(Context context, CharSequence text, int colorRes, View.OnClickListener l) {
        TextView b = new TextView(context);
        b.setText(text);
        b.setAllCaps(true);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        b.setGravity(Gravity.CENTER);
        b.setMinWidth(dp(context, 64));
        int pad = dp(context, 12);
        b.setPadding(pad, pad, pad, pad);
        if (colorRes != 0) {
            b.setTextColor(context.getResources().getColor(colorRes));
        }
        b.setOnClickListener(l);
        return b;
    }

    /**
     * Rounds to the nearest pixel: 20 dp at density 2.75 is 55 px, and 8 dp at density 1.5 is 12
     * px.
     */
    private static int dp(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    private static final class Params {
        final Context context;
        CharSequence title;
        int titleColorRes;
        View customView;
        /**
         * A pixel width or a LayoutParams constant; Builder has no setter for it, so a Builder's
         * custom view is always WRAP_CONTENT wide.
         */
        int customViewWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
        CharSequence positiveText;
        CharSequence negativeText;
        int positiveColorRes;
        int negativeColorRes;
        /**
         * Used when no callback is set; both of its methods do nothing.
         */
        ButtonCallback callback = new ButtonCallback() {
        };

        Params(Context context) {
            this.context = context;
        }
    }

    public static class Builder {
        /**
         * Build once per builder: a second build would add the same custom view to a second
         * parent, which Android rejects.
         */
        private final Params p;

        public Builder(Context context) {
            p = new Params(context);
        }

        public Builder title(int titleRes) {
            p.title = p.context.getText(titleRes);
            return this;
        }

        public Builder contentView(View view) {
            p.customView = view;
            return this;
        }

        public Builder contentLayout(int layoutRes) {
            // Inflated without a parent, so the root's own layout_width and layout_height are not
            // applied; the constructor's params are used instead.
            p.customView = LayoutInflater.from(p.context).inflate(layoutRes, null);
            return this;
        }

        public Builder positiveText(int textRes) {
            p.positiveText = p.context.getText(textRes);
            return this;
        }

        public Builder positiveColor(int colorRes) {
            p.positiveColorRes = colorRes;
            return this;
        }

        public Builder negativeText(int textRes) {
            p.negativeText = p.context.getText(textRes);
            return this;
        }

        public Builder negativeColor(int colorRes) {
            p.negativeColorRes = colorRes;
            return this;
        }

        public Builder callback(ButtonCallback callback) {
            p.callback = callback;
            return this;
        }

        public CommonDialog build() {
            return new CommonDialog(p);
        }
    }

    public static class DialogBuilder {
        /**
         * DialogBuilder has no way to set a negative text, so its dialogs show at most the
         * positive button, and a click never reaches onNegative.
         */
        private final Params p;

        public DialogBuilder(Context context) {
            p = new Params(context);
        }

        public DialogBuilder title(int titleRes) {
            p.title = p.context.getText(titleRes);
            return this;
        }

        public DialogBuilder titleColor(int colorRes) {
            p.titleColorRes = colorRes;
            return this;
        }

        public DialogBuilder customView(View view) {
            p.customView = view;
            return this;
        }

        /**
         * Width of the custom view in pixels, or a LayoutParams constant such as -1 (match parent).
         */
        public DialogBuilder customViewWidth(int width) {
            p.customViewWidth = width;
            return this;
        }

        public DialogBuilder positiveText(int textRes) {
            p.positiveText = p.context.getText(textRes);
            return this;
        }

        public DialogBuilder positiveColor(int colorRes) {
            p.positiveColorRes = colorRes;
            return this;
        }

        public DialogBuilder callback(final DialogButtonListener listener) {
            // Adapts the two-method interface to ButtonCallback, so the constructor treats both
            // builders the same way.
            p.callback = new ButtonCallback() {
                @Override
                public void onPositive(CommonDialog dialog) {
                    listener.onPositive(dialog);
                }

                @Override
                public void onNegative(CommonDialog dialog) {
                    listener.onNegative(dialog);
                }
            };
            return this;
        }

        public CommonDialog build() {
            return new CommonDialog(p);
        }
    }
}
