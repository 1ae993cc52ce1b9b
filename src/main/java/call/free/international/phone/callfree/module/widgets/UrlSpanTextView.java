/*
 * A text view for HTML and emoji text in which link touches can be reported apart from other
 * touches. LinkTouchMovement, shared through getSharedInstance, maps a touch to a character
 * offset. It selects a link's span on press and clicks it on release. When the widget is a
 * UrlSpanTextView, it sets that view's touched flag. onTouchEvent clears the flag before
 * delegating, so with local touch handling off, only link touches count as consumed.
 */
package call.free.international.phone.callfree.module.widgets;

import android.content.Context;
import android.text.Html;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.method.Touch;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

import call.free.international.phone.callfree.module.message.keyboard.emoji.emojicion.EmojiconTextView;

public class UrlSpanTextView extends EmojiconTextView {
    private boolean touched;
    private boolean blockTouch = false;
    private boolean useLocalTouchEvent = true;

    public UrlSpanTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean onTouchEvent(MotionEvent event) {
        // A blocked view reports the touch as unconsumed and does no link handling at all.
        if (this.blockTouch) {
            return false;
        }
        this.touched = false;
        boolean value = super.onTouchEvent(event);
        // touched is cleared just above and set by the movement method when a link is hit, so in
        // this mode only link touches are reported as consumed.
        if (!this.useLocalTouchEvent) {
            return this.touched;
        }
        return value;
    }

    public void setBlockTouch(boolean block) {
        this.blockTouch = block;
    }

    public void setTextViewHTML(String html) {
        // Link tags become clickable spans; the builder holds a mutable copy of the spanned
        // result.
        Spanned spanText = Html.fromHtml(html);
        SpannableStringBuilder sb = new SpannableStringBuilder(spanText);
        setText(sb);
    }

    public void setUseLocalTouchEvent(boolean value) {
        this.useLocalTouchEvent = value;
    }

    public static class LinkTouchMovement extends LinkMovementMethod {
        static LinkTouchMovement instance;

        /**
         * Created on the first call and reused afterwards, so every view sharing it gets the same
         * stateless handler.
         */
        public static LinkTouchMovement getSharedInstance() {
            if (instance == null) {
                instance = new LinkTouchMovement();
            }
            return instance;
        }

        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
            int action = event.getAction();
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
                // Converts view coordinates to layout coordinates. For a touch at x = 120 with 20
                // px of left padding and no scroll, x becomes 100.
                int x = ((int) event.getX()) - widget.getTotalPaddingLeft();
                int y = ((int) event.getY()) - widget.getTotalPaddingTop();
                x += widget.getScrollX();
                y += widget.getScrollY();
                Layout layout = widget.getLayout();
                int off = layout.getOffsetForHorizontal(layout.getLineForVertical(y), (float) x);
                ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);
                if (link.length != 0) {
                    if (action == MotionEvent.ACTION_UP) {
                        link[0].onClick(widget);
                    } else if (action == MotionEvent.ACTION_DOWN) {
                        // Press highlights the whole link span; the click itself waits for
                        // release.
                        Selection.setSelection(buffer, buffer.getSpanStart(link[0]), buffer.getSpanEnd(link[0]));
                    }
                    if (widget instanceof UrlSpanTextView) {
                        ((UrlSpanTextView) widget).setTouchedState(true);
                    }
                    return true;
                }
                // A touch outside any link drops the highlight and lets Touch scroll, but still
                // reports false.
                Selection.removeSelection(buffer);
                Touch.onTouchEvent(widget, buffer, event);
                return false;
            }
            // Moves and cancels are handled only by Touch, so links are never clicked on them.
            return Touch.onTouchEvent(widget, buffer, event);
        }
    }

    private void setTouchedState(boolean state) {
        this.touched = state;
    }
}
