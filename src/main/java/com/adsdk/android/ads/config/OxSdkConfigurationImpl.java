package com.adsdk.android.ads.config;

/**
 * The configuration kept by each OxSdkApi implementation; UNKNOWN until the SDK reports a state.
 */
public class OxSdkConfigurationImpl implements OxSdkConfiguration {

    private ConsentDialogState consentDialogState = ConsentDialogState.UNKNOWN;

    @Override
    public ConsentDialogState getConsentDialogState() {
        return consentDialogState;
    }

    public void setConsentDialogState(ConsentDialogState consentDialogState) {
        this.consentDialogState = consentDialogState;
    }
}
