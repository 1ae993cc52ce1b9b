/*
 * Stand-in for the AppLovin MAX SDK: the configuration handed over at initialization. With no
 * server to ask, the consent dialog state comes from the system property callfree.consent.applies
 * (true: APPLIES; otherwise DOES_NOT_APPLY) and the country code is empty.
 */
package com.applovin.sdk;

public class AppLovinSdkConfiguration {

    /** Whether this device is where consent applies; unset, it is not. */
    public static final String CONSENT_PROPERTY = "callfree.consent.applies";

    public enum ConsentDialogState {
        UNKNOWN,
        APPLIES,
        DOES_NOT_APPLY
    }

    public ConsentDialogState getConsentDialogState() {
        return Boolean.getBoolean(CONSENT_PROPERTY) ? ConsentDialogState.APPLIES : ConsentDialogState.DOES_NOT_APPLY;
    }

    public String getCountryCode() {
        return "";
    }
}
