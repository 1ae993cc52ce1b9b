/*
 * Full-screen overlay that hands all of its loading UI to a LoadingController built on the
 * inflated container. show, hide, release and isShowing forward straight to that controller.
 * getWindowLp supplies the window params the owner needs to add the view.
 */
package com.prinono.callfree.external.widget.floatingwindow;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import call.free.international.phone.call.R;

/**
 * Full screen floating loading action view
 */

public class LoadingActionView extends FrameLayout {

    LoadingController controller;

    public LoadingActionView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.float_layout_container, this);
        final ViewGroup container = (ViewGroup) findViewById(R.id.float_layout_container);

        controller = new LoadingController(context, container);
        // The click listener is given both this view and the context.
        controller.setClickListener(new LoadingClickListener(this, context));
    }

    public void show() {
        controller.show();
    }

    public void hide() {
        controller.hide();
    }

    public void release() {
        controller.release();
    }

    public WindowManager.LayoutParams getWindowLp() {

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        // From API 26 an app overlay window must use the application overlay type; older versions
        // use the phone type.
        if (Build.VERSION.SDK_INT >= 26) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        layoutParams.format = PixelFormat.TRANSLUCENT;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        // MATCH_PARENT in both directions makes the window cover the screen.
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;

        return layoutParams;
    }

    public boolean isShowing() {
        return controller.isShowing();
    }
}
