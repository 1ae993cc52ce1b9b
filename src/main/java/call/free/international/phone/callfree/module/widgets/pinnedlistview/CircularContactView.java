/*
 * Stacks a centre-cropped ImageView that fills the frame with a centred TextView above it; in a
 * FrameLayout, children added later draw on top. setImageBitmap wraps the bitmap in a circular
 * RoundedBitmapDrawable, while setImageDrawable passes its drawable through unchanged. Callers
 * reach the text line through getTextView and set its content and style themselves.
 */
package call.free.international.phone.callfree.module.widgets.pinnedlistview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

/**
 * A contact's round photo, with a text line on top of it (e.g. initials) for rows that want one.
 */
public class CircularContactView extends FrameLayout {
    private final ImageView imageView;
    private final TextView textView;

    public CircularContactView(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        textView = new TextView(context);
        addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /**
     * Returned as is, so callers set the text, colour and visibility directly.
     */
    public TextView getTextView() {
        return textView;
    }

    /** Shows the bitmap cut to a circle; null clears the photo. */
    public void setImageBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            imageView.setImageDrawable(null);
            return;
        }
        RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
        // setCircular crops to a circle whose diameter is the drawable's smaller side.
        drawable.setCircular(true);
        imageView.setImageDrawable(drawable);
    }

    public void setImageDrawable(Drawable drawable) {
        // Not rounded here, so the drawable keeps whatever shape it already has.
        imageView.setImageDrawable(drawable);
    }
}
