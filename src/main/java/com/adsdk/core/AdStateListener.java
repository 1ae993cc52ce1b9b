/*
 * Adds argument-free ready and failure notifications to AdEventListener2.
 */
package com.adsdk.core;

public interface AdStateListener extends AdEventListener2 {

    void onAdReady();

    void onAdFailed();
}
