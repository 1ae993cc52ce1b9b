/*
 * Stand-in for the AppLovin MAX SDK: the configuration handed over at initialization. With no
 * server to ask, the consent dialog state is UNKNOWN and the country code is empty.
 */
package com.applovin.sdk;

public class AppLovinSdkConfiguration {

    public enum ConsentDialogState {
        UNKNOWN,
        APPLIES,
        DOES_NOT_APPLY
    }

    public ConsentDialogState getConsentDialogState() {
        return ConsentDialogState.UNKNOWN;
    }

    public String getCountryCode() {
        return "";
    }
}
