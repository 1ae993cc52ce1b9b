/*
 * Shows a draggable overlay button that opens CallingActivity when tapped. The owner supplies a
 * WindowManager and calls getWindowLp to build the overlay's layout params. It must call
 * setViewAdded(true) before drags move the window. onTouch moves the window with the finger, and
 * on release after a real drag it starts a 300 ms animation handled by AnimateUpdateListener. An
 * undragged tap falls through to CallFloatDragLayout, whose listener CallLaunchListener throttles
 * it and fires a PendingIntent carrying the current action and number. Label text changes go
 * through ViewHandler, and release drops pending messages and the click listener.
 */
package com.prinono.callfree.external.widget.callfloatingwindow;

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

import com.prinono.callfree.modules.calling.CallingActivity;

import java.lang.ref.WeakReference;

public class CallFloatBtnView extends FrameLayout implements View.OnTouchListener {
    private final CallFloatDragLayout dragLayout;
    private TextView textView;
    private Context context;
    WindowManager windowManager;
    WindowManager.LayoutParams layoutParams;
    /**
     * Window position captured at ACTION_DOWN; on release it is compared with the current position
     * to tell a drag from a tap.
     */
    private float downWindowX = 0, downWindowY = 0;
    /**
     * Touch point relative to the view at ACTION_DOWN (with downTouchY); subtracting it from raw
     * coordinates keeps the grabbed point under the finger.
     */
    float downTouchX = 0;
    private float downTouchY = 0;
    private int statusBarHeight = 0;
    private Point viewSize = new Point();
    /**
     * Until setViewAdded(true) is called, ACTION_MOVE does not call updateViewLayout, which throws
     * for a view not attached to the WindowManager.
     */
    boolean viewAdded = false;
    private String action = "";
    private String number = "";
    private long lastClickTime = 0;
    private ViewHandler handler;

    /**
     * It is created without an explicit Looper, so it runs on the constructing thread's looper,
     * and message 1000 sets the label there. msg.obj + "" turns a null text into the string
     * "null".
     */
    public class ViewHandler extends Handler {
        WeakReference<CallFloatBtnView> viewRef;

        ViewHandler(CallFloatBtnView btnView) {
            viewRef = new WeakReference<>(btnView);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1000) {
                textView.setText(msg.obj + "");
            }
        }
    }

    public CallFloatBtnView(Context context, WindowManager windowManager) {
        super(context);
        this.context = context;
        this.windowManager = windowManager;
        handler = new ViewHandler(this);
        LayoutInflater.from(this.context).inflate(R.layout.call_float_layout_container, this);
        dragLayout = (CallFloatDragLayout) this.findViewById(R.id.call_float_container);
        dragLayout.setOnTouchListener(this);
        dragLayout.setOnDragViewClickListener(new CallLaunchListener());
        textView =  this.findViewById(R.id.call_float_text);
        textView.setText("");
        action = "";
        number = "";
        // Screen size and status bar height are read once here; onTouch uses them for edge
        // snapping and the Y offset.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        statusBarHeight = getStatusBarHeight();
        viewSize.x = getResources().getDimensionPixelSize(R.dimen.dp_60);
        viewSize.y = getResources().getDimensionPixelSize(R.dimen.dp_75);
        viewAdded = false;
        // The runnable is posted rather than run inline, so it executes on a later looper pass
        // after construction has finished.
        handler.post(new CallFloatBtnInitRunnable(this));
    }

    public int getStatusBarHeight() {
        int statusHeight = 0;
        // Looks up the platform status_bar_height dimension by name and returns 0 when no resource
        // id is found.
        int resourceId = getResources().getIdentifier("status_bar_height",
                "dimen","android");
        if (resourceId > 0) {
            statusHeight = getResources().getDimensionPixelSize(resourceId);
        }
        return statusHeight;
    }

    /**
     * Each call builds a new params object and stores it in layoutParams, which onTouch reads and
     * mutates. This must therefore be called before the first touch arrives.
     */
    public WindowManager.LayoutParams getWindowLp() {
        layoutParams = new WindowManager.LayoutParams();
        // App overlays need TYPE_APPLICATION_OVERLAY from Android O onward; earlier releases use
        // TYPE_SYSTEM_ALERT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        layoutParams.format = PixelFormat.TRANSLUCENT;
        // NOT_TOUCH_MODAL lets touches outside the button reach the windows behind it, and
        // NOT_FOCUSABLE keeps key input away from this window.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        layoutParams.width = viewSize.x;
        layoutParams.height = viewSize.y;
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        layoutParams.x = 0;
        layoutParams.y = 0;
        return layoutParams;
    }

    int screenWidth;
    int screenHeight;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Raw coordinates are relative to the screen; Y has the status bar height removed before
        // it is used as a window y.
        float curWindowX = event.getRawX();
        float curWindowY = event.getRawY() - statusBarHeight;
        boolean flag = false;
        // Returning true consumes the event, so CallFloatDragLayout.onTouchEvent never sees it.
        // Only the undragged up or outside path returns false, and that is what lets a tap reach
        // CallLaunchListener.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downWindowX = layoutParams.x;
                downWindowY = layoutParams.y;
                downTouchX = event.getX();
                downTouchY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                float curX = layoutParams.x;
                float curY = layoutParams.y;
                // A move of 4 px or less on both axes counts as a tap, so the touch is left
                // unconsumed unless it was cancelled.
                if (Math.abs(downWindowX - curX) > 4.0f
                        || Math.abs(downWindowY - curY) > 4.0f) {
                    flag = true;
                } else {
                    // not dragged: leave a tap unconsumed; a cancelled touch is consumed
                    return event.getAction() == MotionEvent.ACTION_CANCEL;
                }
                if (flag) {
                    // Decides the side from the window's centre. Example: screen 1080 and
                    // button 180 give an end value of 540 + 90 = 630.
                    if (curWindowX - downTouchX + viewSize.x / 2 < (screenWidth / 2)) {
                        animateTo((int) curWindowX, 0 + screenWidth / 2 + viewSize.x / 2, true);
                    } else {
                        animateTo((int) curWindowX, screenWidth / 2 + viewSize.x / 2, false);
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!viewAdded) {
                    return true;
                }
                int oldX = layoutParams.x;
                int oldY = layoutParams.y;
                // Example: raw X 500 with a down offset of 30 puts the window's left edge at 470.
                layoutParams.x = (int) (curWindowX - downTouchX);
                layoutParams.y = (int) (curWindowY - downTouchY);
                // Skipping unchanged positions avoids a WindowManager layout update for every tiny
                // move event.
                if (oldX == layoutParams.x && oldY == layoutParams.y) {
                    return true;
                }
                windowManager.updateViewLayout(this, layoutParams);
                break;
        }
        return true;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setCallFloatText(String text) {
        // The update is routed through the handler, so callers on any thread get the label set on
        // the handler's thread.
        Message message = handler.obtainMessage();
        message.what = 1000;
        message.obj = text;
        handler.sendMessage(message);

    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setViewAdded(boolean viewAdded) {
        this.viewAdded = viewAdded;
    }

    /**
     * Events within 1000 ms of the last accepted one are ignored, so one gesture opens the
     * activity at most once.
     */
    private class CallLaunchListener implements CallFloatDragLayout.OnDragViewClickListener {
        @Override
        public void onDragViewClick(View view) {
            long currentTime = System.currentTimeMillis();
            if (currentTime - lastClickTime > 1000) {
                lastClickTime = currentTime;
                Intent intent = new Intent();
                intent.setClass(context, CallingActivity.class);
                intent.setAction(action);
                intent.putExtra("number", number);
                // NEW_TASK is required when the activity is started from a context that may not be
                // an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Request code 0 with FLAG_UPDATE_CURRENT reuses any matching PendingIntent and
                // replaces its extras with the current number.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                try {
                    pendingIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Animates a float from start to end over 300 ms with deceleration; AnimateUpdateListener
     * receives each frame together with the side and start value.
     */
    public void animateTo(int start, int end, boolean leftSide) {
        ValueAnimator va = ValueAnimator.ofFloat(start, end).setDuration(300);
        va.setInterpolator(new DecelerateInterpolator());
        va.addUpdateListener(new AnimateUpdateListener(this, leftSide, start));
        va.start();
    }

    /**
     * Removes queued label updates and the init runnable if it has not run yet, then detaches the
     * click listener so no further launches happen.
     */
    public void release() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (dragLayout != null) {
            dragLayout.clearListener();
        }
    }
}
