/*
 * Holds two view helpers: one reads the layout direction of a fresh View through reflection and
 * defaults to left-to-right, and one shrinks a TextView's text size, in pixels, to fit its current
 * width.
 */
package view;

import android.content.Context;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Method;

public abstract class ViewUtils {

    public static int getLayoutDirectionCompat(Context context) {
        int layoutDirection = View.LAYOUT_DIRECTION_LTR;
        try {
            try {
                Method method = View.class.getMethod("getLayoutDirection");
                // A new View made from the context reports the direction of that context's
                // configuration; any failure of the call leaves left-to-right.
                layoutDirection = (int) method.invoke(new View(context));
            } catch (Exception e) {
                e.toString();
            }
        } catch (Throwable t) {
            // Any error falls back to left-to-right.
        }
        return layoutDirection;
    }


    // Shrinks the text to fit the view's width, but not below the minimum size.
    public static void autoSizeText(TextView mTextView, int mDefaultSize, int mMinTextSize) {

        Paint paint = mTextView.getPaint();
        int mTextViewWidth = mTextView.getWidth();

        // A width of 0 means the view has not been laid out yet, so the text is left untouched.
        if (mTextViewWidth == 0) {
            return;
        }
        // The default size is set first so that the paint measures the text at that size.
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mDefaultSize);

        // Example: a width of 200 and text measuring 250 at a default size of 40 give a ratio of
        // 0.8 and a size of 32, or 35 if the minimum is 35. Empty text measures 0, which makes the
        // ratio infinite, so the default size is kept.
        float mTargetRatio = (float) mTextViewWidth / paint.measureText(mTextView.getText().toString());

        if (mTargetRatio <= 1.0f) {
            mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(mMinTextSize, mDefaultSize * mTargetRatio));
        }

    }
}
