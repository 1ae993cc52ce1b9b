/*
 * Turns raw touch events on one view into click and long-click callbacks. A down event clears the
 * shared flag and posts LongPressRunnable on the handler after longPressDelay; if that task runs,
 * it sets the flag and fires the long-click listener. An up event cancels the pending task and
 * fires the click only while the flag is false, so a completed long press suppresses the click.
 * Cancel, or moving more than touchSlop pixels on either axis, only drops the pending task, so a
 * finger that moved still clicks on up.
 */
package call.free.international.phone.callfree.tools;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

class ClickTouchListener implements View.OnTouchListener {

    final Handler handler;
    /**
     * One-element array shared with LongPressRunnable; it becomes true once the long press has
     * fired in the current gesture.
     */
    final boolean[] pressedFlag;
    final View.OnClickListener clickListener;
    final long longPressDelay;
    final View.OnLongClickListener longPressListener;
    final View targetView;
    private Runnable longPressTask;
    private int touchSlop;
    private int downX;
    private int downY;

    ClickTouchListener(Handler handler, boolean[] pressedFlag, View.OnClickListener clickListener, long sus, View.OnLongClickListener longClickListener, View viewToAnim) {
        this.handler = handler;
        this.pressedFlag = pressedFlag;
        this.clickListener = clickListener;
        this.longPressDelay = sus;
        this.longPressListener = longClickListener;
        this.targetView = viewToAnim;
        this.touchSlop = 50;
        this.longPressTask = new LongPressRunnable(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        int x = (int) event.getX();
        int y = (int) event.getY();
        // Actions 0, 1, 2 and 3 are down, up, move and cancel; all other actions are ignored.
        switch (action) {
            case 0:
                this.pressedFlag[0] = false;
                this.handler.removeCallbacks(this.longPressTask);
                this.downX = x;
                this.downY = y;
                this.handler.postDelayed(this.longPressTask, this.longPressDelay);
                break;
            case 1:
                this.handler.removeCallbacks(this.longPressTask);
                if (!this.pressedFlag[0] && this.clickListener != null) {
                    this.clickListener.onClick(v);
                }
                break;
            case 3:
                this.handler.removeCallbacks(this.longPressTask);
                break;
            case 2:
                if (Math.abs(this.downX - x) > this.touchSlop || Math.abs(this.downY - y) > this.touchSlop) {
                    this.handler.removeCallbacks(this.longPressTask);
                }
            default:
                break;
        }
        // Returning true consumes every event, so the view's own click and long-click handling
        // never runs.
        return true;
    }
}
