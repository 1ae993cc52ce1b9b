/*
 * Stand-in for SmartRefreshLayout (com.scwang.smartrefresh): v1 is not served, and its AndroidX
 * successor is built against the old support library, so it does not link here. A plain
 * pull-to-refresh container: pulling its content down from the top past a threshold holds the
 * content there and calls the refresh listener; finishRefresh() moves the content back.
 */
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

/**
 * A pull-to-refresh container whose first child is the content, moved down by half the finger's
 * travel with no header view drawn. Letting go past 64dp of offset (128px on a density-2 screen,
 * so a 256px pull) starts a refresh. Touches are then ignored until finishRefresh, and a refresh
 * can be started only by touch.
 */
public class SmartRefreshLayout extends FrameLayout implements RefreshLayout {
    private final int touchSlop;
    private final float triggerDistance;
    private OnRefreshListener refreshListener;
    private boolean refreshing;
    private boolean dragging;
    private float downY;

    public SmartRefreshLayout(Context context) {
        this(context, null);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        triggerDistance = 64 * context.getResources().getDisplayMetrics().density;
    }

    @Override
    public RefreshLayout setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
        return this;
    }

    @Override
    public RefreshLayout finishRefresh() {
        refreshing = false;
        moveContent(0, true);
        return this;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        View content = getContent();
        if (refreshing || content == null) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (ev.getY() - downY > touchSlop && !content.canScrollVertically(-1)) {
                    dragging = true;
                }
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        View content = getContent();
        if (refreshing || content == null) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                moveContent(Math.max(0, (ev.getY() - downY) / 2), false);
                return true;
            case MotionEvent.ACTION_UP:
                dragging = false;
                if (content.getTranslationY() >= triggerDistance) {
                    refreshing = true;
                    moveContent(triggerDistance, true);
                    if (refreshListener != null) {
                        refreshListener.onRefresh(this);
                    }
                } else {
                    moveContent(0, true);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                moveContent(0, true);
                return true;
            default:
                return super.onTouchEvent(ev);
        }
    }

    private View getContent() {
        return getChildCount() > 0 ? getChildAt(0) : null;
    }

    private void moveContent(float offset, boolean animate) {
        View content = getContent();
        if (content == null) {
            return;
        }
        if (animate) {
            content.animate().translationY(offset).setDuration(200).start();
        } else {
            content.setTranslationY(offset);
        }
    }
}
