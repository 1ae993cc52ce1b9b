/*
 * Full-screen overlay that places a supplied ad view inside a half-screen ad container and wires
 * its close label to the given listener. It starts invisible, so the owner can add it to the
 * window manager with getWindowLp and reveal it later with show.
 */
package com.prinono.callfree.external.widget.floatingwindow;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import call.free.international.phone.call.R;

/**
 * Mopub native ad view
 */

public class FloatNativeAdView extends FrameLayout {
    public FloatNativeAdView(Context context, View adView, OnClickListener closeListener) {
        super(context);

        LayoutInflater.from(context).inflate(R.layout.float_layout_container, this);
        final ViewGroup container = (ViewGroup) findViewById(R.id.float_layout_container);


        // The half-screen layout goes inside the shared float container and is made visible
        // explicitly before the ad view joins native_half_ad_layout.
        LayoutInflater.from(context).inflate(R.layout.mopub_native_half_container, container);

        findViewById(R.id.mopub_native_half_container).setVisibility(View.VISIBLE);

        ViewGroup layoutParent = (ViewGroup) findViewById(R.id.native_half_ad_layout);
        layoutParent.addView(adView);
        // The ad view must contain a tv_close TextView; without one this lookup returns null and
        // the constructor fails on the next call.
        TextView tvClose = (TextView) adView.findViewById(R.id.tv_close);
        tvClose.setOnClickListener(closeListener);

        setVisibility(View.INVISIBLE);
    }


    public void show() {

        setVisibility(View.VISIBLE);
    }


    public WindowManager.LayoutParams getWindowLp() {

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        if (Build.VERSION.SDK_INT >= 26) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        layoutParams.format = PixelFormat.TRANSLUCENT;
        // Not focusable keeps key input with the app beneath, and not touch modal passes outside
        // touches to the windows behind.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        // MATCH_PARENT in both directions makes the window cover the whole screen rather than fit
        // its content.
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;

        return layoutParams;
    }
}
