/*
 * A floating overlay bubble shown during a call. The caller builds window params with getWindowLp,
 * adds the view to the WindowManager and calls setViewAdded(true). The window must be added before
 * the positioning runnable posted in the constructor runs, because that runnable uses the stored
 * layoutParams and calls updateViewLayout. Touches on the inner drag layout move the window and
 * switch it to a transparent mid look. On release the window snaps to the nearer side with an
 * animated x. A release without a drag falls through to CallFloatDragLayout, whose listener opens
 * CallingActivity with the stored action and number. Text updates go through FloatHandler.
 */
package call.free.international.phone.callfree.module.widgets.callfloatingwindow;

import android.animation.ValueAnimator;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import call.free.international.phone.call.R;
import call.free.international.phone.callfree.module.dial.calling.CallingActivity;

import java.lang.ref.WeakReference;

public class CallFloatWindow extends FrameLayout implements View.OnTouchListener {

    /**
     * Screen size in pixels, read once from display metrics in the constructor; used for the start
     * position and the snap target.
     */
    private int screenHeight;

    private WindowManager windowManager;

    private int screenWidth;

    /**
     * Window position at ACTION_DOWN; a later position more than 4px away on either axis counts as
     * a drag.
     */
    private float downWindowX = 0f;

    private float downWindowY = 0f;

    /**
     * Finger position inside the drag layout at ACTION_DOWN, so rawX - touchOffsetX is the
     * window's left edge.
     */
    private float touchOffsetX = 0f;

    private float touchOffsetY = 0f;

    private int statusBarHeight = 0;

    /**
     * Set only by getWindowLp; onTouch, the animator and the constructor's runnable all change
     * this same object in place.
     */
    private WindowManager.LayoutParams layoutParams;

    /**
     * Bubble size in pixels from dimens; used as the window size and to find the right-edge snap
     * target.
     */
    private Point floatSize = new Point();

    private Context context;

    private TextView textView;

    private CallFloatDragLayout dragLayout;

    private final View leftSlide;
    private final View rightSlide;
    private final View callLayout;
    private final View midTransparentBg;

    private FloatHandler handler;

    /**
     * Gates MOVE handling and animation frames, so updateViewLayout is only called while the owner
     * reports the view as attached.
     */
    private boolean viewAdded = false;

    private String action = "";

    private String number = "";

    /**
     * Time of the last accepted tap, used for the one-second debounce in DragClickListener.
     */
    private long lastClickTime = 0;

    public CallFloatWindow(Context context, WindowManager windowManager) {
        super(context);
        this.context = context;
        this.windowManager = windowManager;
        this.handler = new FloatHandler(this);
        LayoutInflater.from(this.context).inflate(R.layout.call_float_layout, this);
        dragLayout = (CallFloatDragLayout) findViewById(R.id.call_float_container);
        dragLayout.setOnTouchListener(this);
        dragLayout.setOnDragViewClickListener(new DragClickListener());
        textView = (TextView) findViewById(R.id.call_float_text);
        leftSlide = findViewById(R.id.left_slide);
        rightSlide = findViewById(R.id.right_slide);
        callLayout = findViewById(R.id.call_layout);
        midTransparentBg = findViewById(R.id.mid_transparent_bg);

        textView.setText("");
        action = "";
        number = "";

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
        statusBarHeight = getStatusBarHeight();

        floatSize.x = getResources().getDimensionPixelSize(R.dimen.dp_81);
        floatSize.y = getResources().getDimensionPixelSize(R.dimen.dp_52);
        viewAdded = false;

        // Hidden until the posted runnable has placed it, so it is never seen at the 0,0 position
        // from getWindowLp.
        dragLayout.setVisibility(View.GONE);
        // Place the window at the right edge, two fifths down the screen
        handler.post(new Runnable() {
            @Override
            public void run() {
                // For a 1080x1920 screen and a 216px-wide bubble, this gives x = 864 and y =
                // 1920*2/5 = 768; the multiplication runs before the integer division.
                layoutParams.x = screenWidth - floatSize.x;
                layoutParams.y = screenHeight * 2 / 5;
                windowManager.updateViewLayout(CallFloatWindow.this, layoutParams);
                dragLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Look used when docked on the left: left background and slide shown, the mid transparent
     * background hidden.
     */
    private void setLeftLayout() {
        dragLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.call_float_left_bg));
        leftSlide.setVisibility(View.VISIBLE);
        rightSlide.setVisibility(View.GONE);
        midTransparentBg.setVisibility(View.GONE);
        callLayout.setBackgroundDrawable(getResources().getDrawable(R.mipmap.icon_circle_line));

    }

    /**
     * Look used while dragging: no container background and only the transparent mid background
     * with its own call background.
     */
    private void setMidLayout() {
        dragLayout.setBackgroundDrawable(null);
        leftSlide.setVisibility(View.GONE);
        rightSlide.setVisibility(View.GONE);
        midTransparentBg.setVisibility(View.VISIBLE);
        callLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.call_float_mid_bg));

    }

    /**
     * Mirror of setLeftLayout for the right edge.
     */
    private void setRightLayout() {
        dragLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.call_float_right_bg));
        leftSlide.setVisibility(View.GONE);
        rightSlide.setVisibility(View.VISIBLE);
        midTransparentBg.setVisibility(View.GONE);
        callLayout.setBackgroundDrawable(getResources().getDrawable(R.mipmap.icon_circle_line));

    }

    /**
     * Looks up the platform dimen by name and returns 0 when it isn't found; the result is
     * subtracted from raw Y in onTouch.
     */
    public int getStatusBarHeight() {
        int identifier = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (identifier > 0) {
            return getResources().getDimensionPixelSize(identifier);
        }
        return 0;
    }

    /**
     * Builds the params and also stores them in the field, so it must be called before any touch,
     * animation or the constructor's posted runnable. Not-focusable and not-touch-modal let keys
     * and touches outside the bubble reach the windows behind it. LEFT|TOP gravity makes x and y
     * offsets from the top-left corner.
     */
    public WindowManager.LayoutParams getWindowLp() {
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        this.layoutParams = layoutParams;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }

        layoutParams.format = PixelFormat.TRANSLUCENT;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        layoutParams.width = floatSize.x;
        layoutParams.height = floatSize.y;
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        layoutParams.x = 0;
        layoutParams.y = 0;

        return layoutParams;
    }

    /**
     * Drops pending posts, including the first positioning runnable and queued text updates, and
     * detaches the click listener.
     */
    public void release() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (dragLayout != null) {
            dragLayout.clearDragViewClickListener();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        final float rawX = event.getRawX();
        // Raw Y is moved up by the status bar height before it is used as the window's y.
        final float rawY = event.getRawY() - this.statusBarHeight;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downWindowX = layoutParams.x;
                downWindowY = layoutParams.y;
                touchOffsetX = event.getX();
                touchOffsetY = event.getY();
                break;

            // rawX - touchOffsetX + floatSize.x / 2 is the bubble's centre. On a 1080px screen
            // with a 200px bubble whose left edge is at 300, the centre is 400, which is below
            // 540, so the left look is chosen. This look is applied on a tap as well as on a drag.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                // The side is chosen by the window's centre.
                if (rawX - touchOffsetX + floatSize.x / 2 < screenWidth / 2) {
                    setLeftLayout();
                } else {
                    setRightLayout();
                }

                // The window position after the last MOVE, compared with the position at
                // ACTION_DOWN.
                int orgX = layoutParams.x;
                int orgY = layoutParams.y;

                // A move of more than 4px counts as a drag; snap to the nearer edge
                if (Math.abs(downWindowX - orgX) > 4f
                        || Math.abs(downWindowY - orgY) > 4f) {
                    if (rawX - touchOffsetX + floatSize.x / 2 < screenWidth / 2) {
                        // Only x is animated, starting from the window's current x. y stays where
                        // the drag left it. The right target is screenWidth - floatSize.x: a 200px
                        // bubble on a 1080px screen stops at 880.
                        animateWindowTo(orgX, 0, true);
                    } else {
                        animateWindowTo(orgX, screenWidth - floatSize.x, false);
                    }
                } else {
                    // A non-drag UP or OUTSIDE returns false, so the View falls through to
                    // CallFloatDragLayout.onTouchEvent, which fires the click listener. A non-drag
                    // CANCEL is consumed.
                    return event.getAction() == MotionEvent.ACTION_CANCEL;
                }

                break;

            case MotionEvent.ACTION_MOVE:
                // Ignored until setViewAdded(true), so the window is never moved before it is
                // attached.
                if (viewAdded) {
                    int frompx_x = layoutParams.x;
                    int frompx_y = layoutParams.y;

                    // Compares the position from before this event's update, so the mid look
                    // appears on the first MOVE after the window has already shifted more than
                    // 4px.
                    if (Math.abs(downWindowX - frompx_x) > 4f
                            || Math.abs(downWindowY - frompx_y) > 4f) {
                        setMidLayout();
                    }

                    // Subtracting the touch offset keeps the finger at the same spot inside the
                    // bubble while it moves.
                    layoutParams.x = (int) (rawX - touchOffsetX);
                    layoutParams.y = (int) (rawY - touchOffsetY);

                    if (frompx_x != layoutParams.x || frompx_y != layoutParams.y) {
                        windowManager.updateViewLayout(this, layoutParams);
                    }
                }
                break;

        }
        // Consuming ACTION_DOWN is what makes the later MOVE and UP events arrive here.
        return true;
    }

    /**
     * Animates only layoutParams.x from fromPx to toPx over 300ms with deceleration. Each frame
     * writes the value and updates the window, and frames are skipped once viewAdded is false.
     */
    public void animateWindowTo(int fromPx, int toPx, final boolean slideLeft) {
        ValueAnimator animator = ValueAnimator.ofInt(fromPx, toPx).setDuration(300);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (!viewAdded) return;
                layoutParams.x = (Integer) animation.getAnimatedValue();
                windowManager.updateViewLayout(CallFloatWindow.this, layoutParams);
            }
        });
        animator.start();
    }

    /**
     * Stored for the next tap's intent; the last value set wins.
     */
    public void setAction(String action) {
        this.action = action;
    }

    /**
     * Sends message 1000 so the text is set on the handler's thread, in the order the calls were
     * made.
     */
    public void setCallFloatText(String content) {
        Message msg = handler.obtainMessage();
        msg.what = 1000;
        msg.obj = content;
        handler.sendMessage(msg);
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /**
     * The owner sets this to true after adding the view to the WindowManager; while it is false,
     * dragging and animation frames do nothing.
     */
    public void setViewAdded(boolean viewAdded) {
        this.viewAdded = viewAdded;
    }

    /**
     * Created on the constructing thread, so it uses that thread's looper. Message 1000 sets the
     * outer window's text, and string concatenation turns a null obj into "null".
     */
    public class FloatHandler extends Handler {
        WeakReference owner;

        FloatHandler(CallFloatWindow view) {
            owner = new WeakReference(view);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1000:
                    textView.setText(msg.obj + "");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * On an accepted tap, it builds an explicit intent for CallingActivity with the stored action
     * and number. NEW_TASK is set because the context may not be an activity. The intent is sent
     * through an immutable PendingIntent, and a cancelled PendingIntent only has its stack trace
     * printed.
     */
    private class DragClickListener implements CallFloatDragLayout.OnDragViewClickListener {
        @Override
        public void onDragViewClick(View view) {
            // Ignore clicks within one second of the previous one
            long curTime = System.currentTimeMillis();
            if (curTime - lastClickTime > 1000) {
                lastClickTime = curTime;
            } else {
                return;
            }
            Intent intent = new Intent();
            intent.setClass(context, CallingActivity.class);
            intent.setAction(action);
            intent.putExtra("number", number);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pending = PendingIntent.getActivity(context, 0, intent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            try {
                pending.send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }
    }
}
