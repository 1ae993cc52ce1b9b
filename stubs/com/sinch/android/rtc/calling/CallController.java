/*
 * Stand-in for the Sinch Android RTC SDK: places and receives calls for a client. No network; the
 * stand-in moves its client and calls through their states itself on the main looper. Tokens are
 * whatever the app passes.
 */
package com.sinch.android.rtc.calling;

import com.sinch.android.rtc.SinchClient;
import com.sinch.android.rtc.SinchPush;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CallController {
    private final SinchClient client;
    private final List<CallControllerListener> listeners = new ArrayList<>();

    public CallController(SinchClient client) {
        this.client = client;
    }

    public void addCallControllerListener(CallControllerListener listener) {
        listeners.add(listener);
    }

    /**
     * A started client rings the number after one second and connects two seconds later; a call
     * from a client that is not started ends at once.
     */
    public Call callPhoneNumber(String number, String cli, Map<String, String> headers) {
        Call call = new Call();
        call.startOutgoing(client.isStarted());
        return call;
    }

    public void incoming(SinchPush.Payload payload) {
        Call call = new Call();
        Call.handler.post(() -> {
            for (CallControllerListener l : new ArrayList<>(listeners)) {
                l.onIncomingCall(this, call);
            }
        });
    }
}
