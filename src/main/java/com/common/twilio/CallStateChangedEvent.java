/*
 * Immutable event carrying a call state code and, for incoming invites, the caller. TwilioManager
 * posts it on EventBus. Its constructors are protected, so it is created only inside this package
 * or by subclasses, and mFrom stays null with the one-argument form.
 */
package com.common.twilio;

public class CallStateChangedEvent {
	
	public static final int CALL_STATE_CONNECTING = 1001;
	public static final int CALL_STATE_CONNECTED = 1002;
	public static final int CALL_STATE_DISCONNECTED = 1003;
	public static final int CALL_STATE_INCOMING_PENDING = 1004;
	public static final int CALL_STATE_INCOMING_CANCELED = 1005;
	public static final int CALL_STATE_INCOMING_ACCEPTED = 1006;
	public static final int CALL_STATE_INCOMING_REJECTED = 1007;
	private int mState;
	private String mFrom;

	protected CallStateChangedEvent(int state) {
		mState = state;
	}
	
	protected CallStateChangedEvent(int state, String from) {
		mState = state;
		mFrom = from;
	}

	public String getFrom() {
		return mFrom;
	}

	public int getState() {
		return mState;
	}
	
}
