/*
 * Stand-in for the Sinch Android RTC SDK: collects what a SinchClient needs. No network; the
 * stand-in moves its client and calls through their states itself on the main looper. Tokens are
 * whatever the app passes.
 */
package com.sinch.android.rtc;

import android.content.Context;

public class SinchClientBuilder {
    Context context;
    String userId;
    String applicationKey;
    String environmentHost;
    PushConfiguration pushConfiguration;

    SinchClientBuilder() {
    }

    public SinchClientBuilder context(Context context) {
        this.context = context;
        return this;
    }

    public SinchClientBuilder userId(String userId) {
        this.userId = userId;
        return this;
    }

    public SinchClientBuilder applicationKey(String applicationKey) {
        this.applicationKey = applicationKey;
        return this;
    }

    public SinchClientBuilder environmentHost(String environmentHost) {
        this.environmentHost = environmentHost;
        return this;
    }

    public SinchClientBuilder pushConfiguration(PushConfiguration pushConfiguration) {
        this.pushConfiguration = pushConfiguration;
        return this;
    }

    public SinchClient build() {
        return new SinchClient(this);
    }
}
