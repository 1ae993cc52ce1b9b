/*
 * Shows a draggable floating bubble in its own overlay window and turns a tap on it into either a
 * native ad request or a credit dialog. The owner adds this view to the WindowManager with the
 * params from getWindowLp and then calls setViewAdded(true). onTouch moves the window with the
 * finger, snaps it with animateTo on release, and hands near-still releases to FloatDragBtn, whose
 * listener ends in handleAction. An ad request arms a 15-second message on FloatBtnHandler that
 * runs destroyAds; release cancels that message and detaches the click listener.
 */
package com.prinono.callfree.external.widget.floatingwindow;

import android.animation.ValueAnimator;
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
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import base.data.events.EventLogger;
import base.data.remote.config.AppComponentHolder;
import call.free.international.phone.call.R;

import com.common.firebase.push.CreditDialogActivity;
import com.prinono.callfree.utils.AccountLogger;
import com.prinono.callfree.utils.AppUtils;
import com.prinono.callfree.utils.ToastUtil;
import com.mopub.nativeads.MoPubNative;
import com.mopub.nativeads.MoPubNativeAd;
import com.mopub.nativeads.NativeAd;
import com.mopub.nativeads.RequestParameters;

import java.lang.ref.WeakReference;
import java.util.Random;

/**
 * Draggable float btn; a click loads a native ad or shows the add credit dialog.
 */

public class FloatBtnView extends FrameLayout implements View.OnTouchListener {
    WindowManager windowManager;
    /**
     * Window position at ACTION_DOWN; on release it is compared with the current position to tell
     * a tap from a drag.
     */
    private float downWindowX = 0;

    private float downWindowY =0;

    /**
     * Finger position inside the button at ACTION_DOWN, subtracted from raw coordinates while
     * moving so the same point of the button stays under the finger.
     */
    float touchOffsetX = 0;
    private float touchOffsetY = 0;

    /**
     * Subtracted from every raw Y in onTouch; stays 0 when the platform has no such dimension.
     */
    private int statusBarHeight = 0;

    /**
     * Selects the branch of handleAction: 0, the starting value, requests an ad and 1 opens the
     * credit dialog.
     */
    private volatile int adType = 0;

    /**
     * Created by getWindowLp and read and changed by onTouch, so getWindowLp must run before the
     * first touch.
     */
    WindowManager.LayoutParams layoutParams;
    MoPubNative moPubNative;
    NativeAd nativeAd;

    /**
     * Button size in pixels from the fab dimensions, set only when the constructor builds the
     * button; getWindowLp sizes the window from it.
     */
    private Point size = new Point();

    /**
     * Drag moves are ignored while this is false, because updateViewLayout needs the view to be
     * attached to the window manager.
     */
    boolean viewAdded = false;

    private FloatDragBtn dragButton;
    FloatBtnHandler handler;

    int screenWidth, screenHeight;

    public FloatBtnView(Context context, WindowManager windowManager) {
        super(context);
        this.windowManager = windowManager;
        handler = new FloatBtnHandler(this);
        LayoutInflater.from(context).inflate(R.layout.float_layout_container, this);
        final ViewGroup container = (ViewGroup) findViewById(R.id.float_layout_container);
        DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
        statusBarHeight = getStatusBarHeight();
        // The button is built only if the inflated layout has none with this id, so a layout that
        // already supplies one keeps its own.
        if (container.findViewById(R.id.drag_fab) == null) {
            dragButton = new FloatDragBtn(container.getContext());
            size.x = getResources().getDimensionPixelSize(R.dimen.fab_width);
            size.y = getResources().getDimensionPixelSize(R.dimen.fab_height);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(size.x, size.y);
            dragButton.setId(R.id.drag_fab);
            dragButton.setImageDrawable(context.getResources().getDrawable(R.drawable.img_float_bubble_color));
            dragButton.setLayoutParams(params);
            dragButton.setOnTouchListener(this);
            // Taps go first to FloatViewClickHandler and fall through to handleAction only when it
            // does not consume them.
            dragButton.setOnDragViewClickListener(new DragClickListener(new FloatViewClickHandler(this)));
            container.addView(dragButton);
        }
        viewAdded = false;
        // Posted, so it runs after the constructor returns, on the handler's thread.
        handler.post(new PostInitTask(this));
    }

    private double getAddCreditCount() {
        return AppComponentHolder.getInstance().getRemoteConfig().getDouble("int_float_btn_add_credit_count");
    }

    private double getAddCreditRate() {
        return AppComponentHolder.getInstance().getRemoteConfig().getDouble("double_float_btn_add_credit_rate");
    }

    private double getFloatCredit() {
        return AppComponentHolder.getInstance().getRemoteConfig().getDouble("double_float_btn_add_credit");
    }

    public int getStatusBarHeight() {
        int result = 0;
        // Looks the platform dimension up by name; an id of 0 means it was not found and the
        // height stays 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public WindowManager.LayoutParams getWindowLp() {

        // Each call replaces the shared field, so onTouch works on the object from the latest
        // call; the owner must hand that same object to the window manager.
        layoutParams = new WindowManager.LayoutParams();
        // From API 26 an app window drawn over other apps must use the application overlay type;
        // older versions take the phone type.
        if (Build.VERSION.SDK_INT >= 26) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        layoutParams.format = PixelFormat.TRANSLUCENT;
        // Not focusable keeps key input with the app beneath, and not touch modal lets touches
        // outside the small bubble reach the windows behind it.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

        layoutParams.width = size.x;
        layoutParams.height = size.y;
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        layoutParams.x = 0;
        layoutParams.y = 0;
        return layoutParams;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        boolean result = true;
        final float touchRawX = event.getRawX();
        final float touchRawY = event.getRawY() - statusBarHeight;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downWindowX = layoutParams.x;
                downWindowY = layoutParams.y;
                touchOffsetX = event.getX();
                touchOffsetY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if(viewAdded == false)
                    return result;

                final int sX = layoutParams.x;
                final int sY = layoutParams.y;
                // New position is raw touch minus offset: a raw x of 500 with an offset of 30 puts
                // the window at x 470.
                layoutParams.x = (int) (touchRawX - touchOffsetX);
                layoutParams.y = (int) (touchRawY - touchOffsetY);

                // An unchanged position skips the window relayout, which happens for moves under a
                // pixel.
                if (sX == layoutParams.x && sY == layoutParams.y) {
                    return result;
                }
                windowManager.updateViewLayout(this, layoutParams);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                int upRawX = layoutParams.x;
                int upRawY = layoutParams.y;
                // Movement is measured on window positions, not finger positions; a window that
                // went from x 100 to x 103 moved 3 px and still counts as a tap.
                float moveX = Math.abs(downWindowX - upRawX);
                float moveY = Math.abs(downWindowY - upRawY);
                // barely moved: let the touch pass on as a click
                if (moveX <= 4 && moveY <= 4) {
                    // Returning false hands this event on to FloatDragBtn.onTouchEvent; every
                    // other branch returns true, so this is the only event that reaches its click
                    // listener.
                    return false;
                }

                // The side is chosen by the window's left edge: on a 1080 px screen a left edge at
                // 400 snaps left, one at 600 snaps right.
                if (touchRawX - touchOffsetX < screenWidth / 2) {
                    // The target is half the screen plus half the button; a 1080 px screen and a
                    // 120 px button give 600.
                    animateTo((int) touchRawX, screenWidth / 2 + size.x / 2, true);
                } else {
                    animateTo((int) touchRawX, screenWidth / 2 + size.x / 2, false);
                }
                break;
        }

        return result;
    }

    public void setViewAdded(boolean viewAdded) {
        this.viewAdded = viewAdded;
    }

    final void destroyAds() {
        // Called from FloatBtnHandler for message 100, which handleAction schedules 15 s after an
        // ad request; it shows the not-ready message, stops loading and destroys any ad objects
        // still held.
        ToastUtil.show(getResources().getString(R.string.get_credits_offer_wall_not_ready));
        AdLoadManager.stopLoading();

        if (nativeAd != null)
            nativeAd.destroy();
        if (moPubNative != null) {
            moPubNative.destroy();
        }
    }


    private boolean shouldAddCredit() {
        // Needs a positive credit amount plus either a count match or a random hit; because of
        // short-circuiting, the random draw runs only when the count does not match.
        return (matchesAddCreditCount() || randomAddCreditHit()) && getFloatCredit() > 0 ;
    }

    private boolean matchesAddCreditCount() {
        return AccountLogger.getCount() == getAddCreditCount();
    }

    /**
     * A rate of 0.1 gives nextInt(10), which hits only on 0, so about one time in ten. The rate
     * must be in (0, 1] to keep the bound positive.
     */
    private boolean randomAddCreditHit() {
        Random randomGenerator = new Random();
        double addCredit = getAddCreditRate();
        if (addCredit > 0) {
            // The bound is truncated: a rate of 0.3 gives 1 / 0.3 = 3.33, so nextInt(3) and about
            // one hit in three.
            int randomInt = randomGenerator.nextInt((int) (1 / addCredit));

            return randomInt == 0;
        } else {
            return false;
        }
    }

    public void animateTo(int posX, int width, boolean isLeft) {
        // Animates a value from the release x to the target over 300 ms, slowing near the end;
        // AdAnimationListener receives the side and the start x and applies each value.
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(posX, width).setDuration(300);
        valueAnimator.setInterpolator(new DecelerateInterpolator());
        valueAnimator.addUpdateListener(
                new AdAnimationListener(this, isLeft, posX));
        valueAnimator.start();
    }


    final void handleAction(int adType, boolean addCredit) {
        switch (adType) {
            case 0:
            {
                // A tap while AdLoadManager still reports a load in progress does nothing.
                if(!AdLoadManager.isLoading()) {
                    AdLoadManager.init(getContext().getApplicationContext());

                    AdLoadManager.startLoading();

                    // emptyAd is the opposite of addCredit.
                    loadNativeAd(!addCredit);

                    // Message 100 makes FloatBtnHandler call destroyAds after 15 s unless release
                    // removes the message first.
                    handler.sendEmptyMessageDelayed(100, 15000);
                }
            }
            break;
            case 1:
            {
                // The reward amount comes from remote config and is used both in the dialog text
                // and as the amount passed to the dialog.
                double rewardAmount = getFloatCredit();
                Intent addCreditIntent = CreditDialogActivity.createIntentWithAction(getContext(),
                        getContext().getResources().getString(R.string.get_credits_title_watch_ad),
                        getContext().getResources().getString(R.string.get_credits_message_number, AppUtils.formatCredit(getContext(), String.valueOf(rewardAmount), false)),
                        rewardAmount, 1);
                // Starting an activity from a context that is not an Activity needs the new-task
                // flag.
                addCreditIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(addCreditIntent);

                // Records the current count once the dialog has been started.
                AccountLogger.recordCreditCount(AccountLogger.getCount());
            }
            break;
            default:
                break;
        }
    }

    public void release() {
        // Removing pending messages also drops a pending ad timeout, so destroyAds cannot run
        // after release.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (dragButton != null) {
            dragButton.clearClickListener();
        }
    }

    /**
     * Static and holding the view only through a weak reference, so a delayed message cannot keep
     * the view alive; a message that arrives after the view is collected is dropped.
     */
    public static class FloatBtnHandler extends Handler {

        WeakReference<FloatBtnView> viewRef;

        FloatBtnHandler(FloatBtnView view) {
            viewRef = new WeakReference<>(view);
        }

        @Override
        public void handleMessage(Message msg) {

            FloatBtnView floatBtn = viewRef.get();
            if (floatBtn == null) {
                return;
            }

            switch (msg.what) {
                case 100:
                    floatBtn.destroyAds();
                    break;
                default:
                    break;
            }
        }
    }
    private class DragClickListener implements FloatDragBtn.DragViewClickListener {
        private final FloatClickListener callback;

        DragClickListener(FloatClickListener listener) {
            callback = listener;
        }

        @Override
        public void onViewClick(View v) {
            // A callback that returns true consumes the tap; otherwise a logged-out user only gets
            // a logged event.
            if (callback == null || !callback.onClick(v)) {
                if(!AppUtils.isLoggedIn( getContext())) {
                    EventLogger.logEvent(getContext(), "tf_else_login");
                    return;
                }

                // shouldAddCredit is evaluated anew on every tap, so its random draw repeats each
                // time.
                handleAction(adType, shouldAddCredit());
            }
        }
    }
    public interface FloatClickListener {
        boolean onClick(View v);
    }

    public void loadNativeAd(boolean emptyAd) {
        MoPubNativeAd.Builder builder = new MoPubNativeAd.Builder()
                .withActivity(getContext()).withSyncImage(true)
                .withAdId("YOUR_MOPUB_AD_UNIT_ID").descClickable(false).titleClickable(false)
                .mainImageClickable(false);
        builder.nativeRender(R.layout.native_ad_half_screen, com.smaato.soma.mopubcustomevent.R.id.ad_image,
                com.smaato.soma.mopubcustomevent.R.id.ad_icon, com.smaato.soma.mopubcustomevent.R.id.ad_title,
                com.smaato.soma.mopubcustomevent.R.id.ad_desc, com.smaato.soma.mopubcustomevent.R.id.call_to_action,
                com.smaato.soma.mopubcustomevent.R.id.ad_choice).networkListener(new NativeAdRequestListener(this, emptyAd));
        // Kept in a field so destroyAds can destroy it; each call replaces the previous reference.
        moPubNative = builder.build();
        RequestParameters parameters = new RequestParameters.Builder().build();
        moPubNative.makeRequest(parameters);
    }

}
