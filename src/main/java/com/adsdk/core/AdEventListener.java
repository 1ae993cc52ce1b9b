/*
 * Adds parameterless onAdLoaded and onAdClosed overloads to AdEventListener2's callbacks.
 */
package com.adsdk.core;

public interface AdEventListener extends AdEventListener2 {

    void onAdLoaded();

    void onAdClosed();

}
