/*
 * Stand-in for the Sinch Android RTC SDK: a call. answer() establishes a ringing incoming call;
 * hangup() ends any call. No network; the stand-in moves its client and calls through their states
 * itself on the main looper. Tokens are whatever the app passes.
 */
package com.sinch.android.rtc.calling;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Call {
    static final Handler handler = new Handler(Looper.getMainLooper());

    private final List<CallListener> listeners = new ArrayList<>();
    private boolean established;
    private boolean ended;

    Call() {
    }

    public void addCallListener(CallListener listener) {
        listeners.add(listener);
    }

    void startOutgoing(boolean clientStarted) {
        if (!clientStarted) {
            handler.post(this::end);
            return;
        }
        handler.post(() -> {
            if (!ended) for (CallListener l : new ArrayList<>(listeners)) l.onCallProgressing(this);
        });
        handler.postDelayed(() -> {
            if (!ended) for (CallListener l : new ArrayList<>(listeners)) l.onCallRinging(this);
        }, 1000);
        handler.postDelayed(this::establish, 3000);
    }

    private void establish() {
        if (ended || established) return;
        established = true;
        for (CallListener l : new ArrayList<>(listeners)) {
            l.onCallAnswered(this);
            l.onCallEstablished(this);
        }
    }

    private void end() {
        if (ended) return;
        ended = true;
        for (CallListener l : new ArrayList<>(listeners)) l.onCallEnded(this);
    }

    public void answer() {
        handler.post(this::establish);
    }

    public void hangup() {
        handler.post(this::end);
    }
}
