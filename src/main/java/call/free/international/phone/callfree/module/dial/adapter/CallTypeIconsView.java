package call.free.international.phone.callfree.module.dial.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import drawable.DrawableRotator;

import call.free.international.phone.call.R;

import java.util.List;

import call.free.international.phone.callfree.tools.CollectionFactory;

/**
 * A view that draws call type icons (incoming, outgoing, or missed) side by side.
 * It is capable of clearing the icons if previously set and adding icons dynamically.
 */
public class CallTypeIconsView extends View {
    private CallTypeIcons resources;
    /**
     * Holds call types in the order they were added; that order is the left-to-right drawing
     * order.
     */
    private List<Integer> types = CollectionFactory.newArrayListWithCapacity(3);

    public CallTypeIconsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        resources = new CallTypeIcons(context);
    }

    private int totalWidth;
    private int maxHeight;

    /**
     * Clears the entries.
     */
    public void clear() {
        types.clear();
        totalWidth = 0;
        maxHeight = 0;
        invalidate();
    }

    /**
     * @return The number of call types in this view.
     */
    public int getCount() {
        return types.size();
    }

    /**
     * Adds a call type to the view.
     *
     * @param callType The call type added to the view.
     */
    public void addType(int callType) {
        types.add(callType);
        Drawable icon = iconForType(callType);
        // Every icon adds its width plus one margin, including the last one. For example, two 20px
        // icons with a 4px margin measure 48px. This matches the spacing onDraw uses.
        totalWidth += icon.getIntrinsicWidth() + resources.margin;
        maxHeight = Math.max(maxHeight, icon.getIntrinsicHeight());
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the parent's measure specs and always reports the content size; with no types
        // this is 0x0.
        setMeasuredDimension(totalWidth, maxHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int left = 0;
        for (int type : types) {
            Drawable icon = iconForType(type);
            int right = left + icon.getIntrinsicWidth();
            // Icons are top-aligned; shorter icons are not centred against the tallest.
            icon.setBounds(left, 0, right, icon.getIntrinsicHeight());
            icon.draw(canvas);
            left = right + resources.margin;
        }
    }

    private Drawable iconForType(int callType) {
        Drawable ret = null;
        // Type 1 gets the plain arrow, 2 the reversed arrow, and 3 or any other value the missed
        // arrow. The result is never null, so addType and onDraw need no null check.
        switch (callType) {
            case 1:
                ret = resources.arrow;
                break;
            case 2:
                ret = resources.reverseArrow;
                break;
            case 3:
                ret = resources.missedArrow;
                break;
            default:
                ret = resources.missedArrow;
                break;
        }
        return ret;
    }

    private static class CallTypeIcons {
        public final Drawable arrow;

        public final Drawable reverseArrow;

        public final Drawable missedArrow;

        public final int margin;

        public CallTypeIcons(Context context) {
            Resources r = context.getResources();
            arrow = r.getDrawable(R.mipmap.ic_call_arrow);
            // This drawable is not mutated. missedArrow is mutated below so its different colour
            // stays off the shared state.
            arrow.setColorFilter(
                    r.getColor(R.color.answered_call), PorterDuff.Mode.MULTIPLY);
            /* reverse the arrow drawable for outgoing calls */
            reverseArrow = DrawableRotator.rotate(r, R.mipmap.ic_call_arrow, 180.0F);
            reverseArrow.setColorFilter(r.getColor(R.color.answered_call),
                    PorterDuff.Mode.MULTIPLY);
            /* use same arrow icon for missed calls but different colors */
            missedArrow = r.getDrawable(R.mipmap.ic_call_arrow).mutate(); //mutate to avoid
                                                                            // color propagation
            missedArrow.setColorFilter(
                    r.getColor(R.color.missed_call), PorterDuff.Mode.MULTIPLY);
            // Pixel size, used by both the width sum and the draw spacing.
            margin = r.getDimensionPixelSize(R.dimen.call_log_icon_margin);
        }
    };
}
