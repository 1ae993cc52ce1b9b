/*
 * Draws a left-to-right row of arrow icons for one call-log entry, one icon per call type added.
 * addCallType appends a type and grows the cached width and height straight away, and clear resets
 * them. onMeasure reports those cached totals instead of working them out from the list. onDraw
 * walks the same list using the same width-plus-margin step, and getIconForType picks one of three
 * tinted drawables that Icons builds once per view.
 */
package com.prinono.callfree.modules.dial.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.provider.CallLog.Calls;
import android.util.AttributeSet;
import android.view.View;

import call.free.international.phone.call.R;

import java.util.List;

/**
 * View that renders one or more icons for the different call types: incoming, outgoing, etc.
 * <p>
 * This is used for the call log. Each entry in the call log can consist of more than one call. This
 * class is responsible for rendering all the call types of the calls for one entry.
 */
public class CallTypeIconsView extends View {
    private List<Integer> callTypes = b.e.b.b.e.b(3);
    private Icons icons;
    private int totalWidth;
    private int maxHeight;

    /**
     * Holds the three tinted drawables and the gap between icons; the view constructor loads them
     * once.
     */
    private static class Icons {
        public final Drawable missedIcon;
        public final Drawable rotatedIcon;
        public final Drawable answeredIcon;
        public final int iconMargin;

        public Icons(Context context) {
            Resources resources = context.getResources();
            answeredIcon = resources.getDrawable(R.drawable.ic_call_arrow);
            answeredIcon.setColorFilter(resources.getColor(R.color.answered_call),
                    PorterDuff.Mode.MULTIPLY);
            rotatedIcon = com.android.contacts.common.util.e.a(resources, R.drawable.ic_call_arrow, 180F);
            rotatedIcon.setColorFilter(resources.getColor(R.color.answered_call),
                    PorterDuff.Mode.MULTIPLY);
            // mutate() gives this drawable its own state, so the missed-call color filter stays on
            // this instance and is not shared through the resource's common state.
            missedIcon = resources.getDrawable(R.drawable.ic_call_arrow).mutate();
            missedIcon.setColorFilter(resources.getColor(R.color.missed_call),
                    PorterDuff.Mode.MULTIPLY);
            iconMargin = resources.getDimensionPixelSize(R.dimen.call_log_icon_margin);
        }
    }

    public CallTypeIconsView(Context context) {
        this(context, null);
    }

    public CallTypeIconsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        icons = new Icons(context);
    }

    public void clear() {
        callTypes.clear();
        totalWidth = 0;
        maxHeight = 0;
        invalidate();
    }

    public void addCallType(int callType) {
        callTypes.add(callType);
        final Drawable icon = getIconForType(callType);
        // Each icon adds its width plus one margin, so the total includes a trailing gap: two 24px
        // icons with a 4px margin give 56.
        totalWidth += icon.getIntrinsicWidth() + icons.iconMargin;
        // Height is the tallest icon added since the last clear, because every icon is drawn from
        // the same top edge.
        maxHeight = Math.max(maxHeight, icon.getIntrinsicHeight());
        // Force a redraw
        invalidate();
    }

    public int getCount() {
        return callTypes.size();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int left = 0;
        for (int callType : callTypes) {
            final Drawable icon = getIconForType(callType);

            // Draw icon.
            int right = left + icon.getIntrinsicWidth();
            // Icons are top-aligned at y=0. Bounds are set on every pass because the same drawable
            // can appear several times in one row, each at a different left.
            icon.setBounds(left, 0, right, icon.getIntrinsicHeight());
            icon.draw(canvas);
            // Stepping by width plus margin matches addCallType, so the last icon ends one margin
            // short of totalWidth.
            left = right + icons.iconMargin;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Uses the totals kept by addCallType and clear and ignores the parent's measure specs.
        setMeasuredDimension(totalWidth, maxHeight);
    }

    private Drawable getIconForType(int callType) {
        switch (callType) {
            case Calls.INCOMING_TYPE:
                return icons.answeredIcon;
            case Calls.OUTGOING_TYPE:
                return icons.rotatedIcon;
            case Calls.MISSED_TYPE:
                return icons.missedIcon;
            default:
                // Unknown call types are shown as missed calls.
                return icons.missedIcon;
        }
    }
}
