/*
 * Builds every dialog in build(): either the single setLayout layout, or a padded vertical column
 * of title, content text, custom view and a row of buttons, which becomes the dialog's content
 * view. Builder setters only record values, several under two or three alias names. Integer
 * settings of 0 mean unset and fall back to fixed defaults. Each button's click handler uses the
 * listener's type and autoDismiss to decide whether to call back and whether to dismiss.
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
 * A plain message dialog: optional title, content text or custom view, and up to three text buttons
 * (a button shows only when it has a text). DialogBuilder.setLayout replaces all of it with one
 * layout whose views the caller wires itself. Colour arguments are colour resource ids.
 */
public class MaterialDialog extends Dialog {

    public interface DialogButtonListener {
        void onPositive(MaterialDialog dialog);

        void onNegative(MaterialDialog dialog);
    }

    /** A button listener that also hears the neutral (third) button. */
    public interface NeutralButtonListener extends DialogButtonListener {
        void onNeutral(MaterialDialog dialog);
    }

    /**
     * Set only by build, to the view it placed in the column.
     */
    private View customView;
    private View contentView;

    protected MaterialDialog(Context context) {
        super(context);
        // Window features must be requested before any setContentView, which build calls later.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /** The custom view given to the builder, or null. */
    public View getCustomView() {
        return customView;
    }

    /** The dialog's whole content: the setLayout layout, or the built column. */
    public View getContentView() {
        return contentView;
    }

    public static class DialogBuilder {
        private final Context context;
        private CharSequence title;
        private CharSequence content;
        private CharSequence positiveText;
        private CharSequence negativeText;
        private CharSequence neutralText;
        private int neutralColor;
        private boolean autoDismiss;
        private View customView;
        /**
         * 0 means unset; when set, build inflates it, and the result replaces any view given
         * through customView(View).
         */
        private int customLayoutRes;
        /**
         * A non-zero value makes build skip everything else, including the buttons and the
         * listener.
         */
        private int layoutRes;
        private int titleColor;
        private int contentColor;
        private int positiveColor;
        private int negativeColor;
        private int backgroundColor;
        /**
         * May be a NeutralButtonListener; the neutral button checks for that at click time.
         */
        private DialogButtonListener listener;

        public DialogBuilder(Context context) {
            this.context = context;
        }

        public DialogBuilder title(CharSequence title) {
            this.title = title;
            return this;
        }

        /**
         * Resolved at once with getText, so the text keeps any styled spans from the resource.
         */
        public DialogBuilder title(int titleRes) {
            return title(context.getText(titleRes));
        }

        /**
         * Alias of title(int), as each ...Res setter below is of its counterpart.
         */
        public DialogBuilder titleRes(int titleRes) {
            return title(titleRes);
        }

        public DialogBuilder titleColorRes(int colorRes) {
            this.titleColor = colorRes;
            return this;
        }

        public DialogBuilder content(int contentRes) {
            this.content = context.getText(contentRes);
            return this;
        }

        public DialogBuilder contentColor(int colorRes) {
            this.contentColor = colorRes;
            return this;
        }

        public DialogBuilder customView(View view) {
            this.customView = view;
            return this;
        }

        /**
         * Stores only the id; build inflates it and then gives it MATCH_PARENT width and
         * WRAP_CONTENT height.
         */
        public DialogBuilder customView(int layoutRes) {
            this.customLayoutRes = layoutRes;
            return this;
        }

        public DialogBuilder customViewRes(int layoutRes) {
            return customView(layoutRes);
        }

        public DialogBuilder customLayout(int layoutRes) {
            return customView(layoutRes);
        }

        /** The whole dialog shows only this layout, without title or buttons. */
        public DialogBuilder setLayout(int layoutRes) {
            this.layoutRes = layoutRes;
            return this;
        }

        public DialogBuilder positiveText(CharSequence text) {
            this.positiveText = text;
            return this;
        }

        public DialogBuilder positiveText(int textRes) {
            return positiveText(context.getText(textRes));
        }

        public DialogBuilder positiveTextRes(int textRes) {
            return positiveText(textRes);
        }

        public DialogBuilder positiveColor(int colorRes) {
            this.positiveColor = colorRes;
            return this;
        }

        public DialogBuilder positiveColorRes(int colorRes) {
            return positiveColor(colorRes);
        }

        public DialogBuilder negativeText(CharSequence text) {
            this.negativeText = text;
            return this;
        }

        public DialogBuilder negativeText(int textRes) {
            return negativeText(context.getText(textRes));
        }

        public DialogBuilder negativeTextRes(int textRes) {
            return negativeText(textRes);
        }

        public DialogBuilder negativeColor(int colorRes) {
            this.negativeColor = colorRes;
            return this;
        }

        public DialogBuilder negativeColorRes(int colorRes) {
            return negativeColor(colorRes);
        }

        public DialogBuilder neutralText(int textRes) {
            this.neutralText = context.getText(textRes);
            return this;
        }

        public DialogBuilder neutralColorRes(int colorRes) {
            this.neutralColor = colorRes;
            return this;
        }

        /** With true, every button also dismisses the dialog after its callback. */
        public DialogBuilder autoDismiss(boolean autoDismiss) {
            this.autoDismiss = autoDismiss;
            return this;
        }

        public DialogBuilder backgroundColor(int colorRes) {
            this.backgroundColor = colorRes;
            return this;
        }

        public DialogBuilder callback(DialogButtonListener listener) {
            this.listener = listener;
            return this;
        }

        public DialogBuilder setButtonListener(DialogButtonListener listener) {
            return callback(listener);
        }

        public MaterialDialog build() {
            final MaterialDialog dialog = new MaterialDialog(context);
            LayoutInflater inflater = LayoutInflater.from(context);
            // The setLayout path returns here: customView stays null and no click handlers are
            // set, so the caller wires the layout's views through getContentView.
            if (layoutRes != 0) {
                dialog.contentView = inflater.inflate(layoutRes, null, false);
                dialog.setContentView(dialog.contentView);
                return dialog;
            }
            LinearLayout column = new LinearLayout(context);
            column.setOrientation(LinearLayout.VERTICAL);
            int pad = dp(24);
            column.setPadding(pad, pad, pad, dp(8));
            // Each colour field holds a resource id; 0 falls back to the literal default written
            // beside it.
            column.setBackgroundColor(backgroundColor != 0 ? color(backgroundColor) : 0xFFFFFFFF);
            if (title != null) {
                TextView titleView = text(title, 20, titleColor != 0 ? color(titleColor) : 0xDE000000);
                titleView.setTypeface(Typeface.DEFAULT_BOLD);
                titleView.setPadding(0, 0, 0, dp(16));
                column.addView(titleView);
            }
            if (content != null) {
                column.addView(text(content, 16, contentColor != 0 ? color(contentColor) : 0x8A000000));
            }
            if (customLayoutRes != 0) {
                // Inflated with the column as parent but not attached, so the addView below does
                // the attaching.
                customView = inflater.inflate(customLayoutRes, column, false);
            }
            if (customView != null) {
                // The content colour reaches a custom view only when that view is itself a
                // TextView; views inside a layout keep their own colours.
                if (customView instanceof TextView && contentColor != 0) {
                    ((TextView) customView).setTextColor(color(contentColor));
                }
                column.addView(customView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                dialog.customView = customView;
            }
            LinearLayout buttons = new LinearLayout(context);
            buttons.setGravity(Gravity.END);
            buttons.setPadding(0, dp(16), 0, 0);
            // Buttons are added neutral, negative, positive, so with END gravity in the default
            // horizontal row the positive button sits rightmost.
            if (neutralText != null) {
                buttons.addView(button(neutralText, neutralColor, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener instanceof NeutralButtonListener) {
                            ((NeutralButtonListener) listener).onNeutral(dialog);
                        }
                        // A NeutralButtonListener must dismiss the dialog itself unless
                        // autoDismiss is set; with a plain listener or none, nothing can hear
                        // onNeutral, so the click only dismisses.
                        if (autoDismiss || !(listener instanceof NeutralButtonListener)) {
                            dialog.dismiss();
                        }
                    }
                }));
            }
            if (negativeText != null) {
                buttons.addView(button(negativeText, negativeColor, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onNegative(dialog);
                        }
                        // With a listener and autoDismiss false, the dialog stays open after
                        // onNegative and the listener must dismiss it; with no listener the click
                        // just dismisses.
                        if (listener == null || autoDismiss) {
                            dialog.dismiss();
                        }
                    }
                }));
            }
            if (positiveText != null) {
                buttons.addView(button(positiveText, positiveColor, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onPositive(dialog);
                        }
                        // Same rule as the negative button: with a listener set and autoDismiss
                        // false, onPositive runs and the dialog stays open.
                        if (listener == null || autoDismiss) {
                            dialog.dismiss();
                        }
                    }
                }));
            }
            column.addView(buttons);
            // Kept so that getContentView returns the built column.
            dialog.contentView = column;
            dialog.setContentView(column);
            return dialog;
        }

        private TextView text(CharSequence value, int sizeSp, int textColor) {
            TextView view = new TextView(context);
            view.setText(value);
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
            view.setTextColor(textColor);
            return view;
        }

        private TextView button(CharSequence value, int colorRes, View.OnClickListener onClick) {
            // Button text is 15 sp and bold; a colour id of 0 gives the fixed default.
            TextView view = text(value, 15, colorRes != 0 ? color(colorRes) : 0xFF00897B);
            view.setTypeface(Typeface.DEFAULT_BOLD);
            view.setPadding(dp(12), dp(10), dp(12), dp(10));
            view.setOnClickListener(onClick);
            return view;
        }

        private int color(int colorRes) {
            return context.getResources().getColor(colorRes);
        }

        /**
         * Rounds to the nearest pixel: 24 dp at density 2.0 is 48 px, and 10 dp at density 1.5 is
         * 15 px.
         */
        private int dp(int value) {
            return Math.round(value * context.getResources().getDisplayMetrics().density);
        }
    }
}
