/*
 * AdMob implementation of OxSdkApi. initialize stores the application context and queues the
 * listener. It completes at once if MobileAds already reports the READY state, and otherwise calls
 * MobileAds.initialize with onAdMobInitialized as the callback. Both completion paths set
 * initialized, notify and clear the queued listeners, and pass the context to
 * ConsentManagerRegistry. The version, core level and user ID calls delegate to SdkVersionHelper,
 * while the consent, mute and debugger methods have empty bodies.
 */
package com.adsdk.core;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.android.ads.OnSdkInitializationListener;
import com.adsdk.android.ads.config.OxSdkConfiguration;
import com.adsdk.android.ads.config.OxSdkConfigurationImpl;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;

import sdkinfo.SdkVersionHelper;

import java.util.ArrayList;
import java.util.Map;

/**
 * AdMob implementation: initializes the Google Mobile Ads SDK directly.
 */
public class SdkManagerImpl implements OxSdkApi {

  public static volatile SdkManagerImpl instance;
  /**
   * volatile, so a completion written from the initialization callback is seen by isSdkInitialed
   * on other threads.
   */
  public volatile boolean initialized;

  public boolean debugEnabled = false;
  public Context appContext;

  public final OxSdkConfigurationImpl configuration = new OxSdkConfigurationImpl();
  /**
   * Collects listeners across initialize calls while initialization is pending, and is emptied on
   * completion.
   */
  public final ArrayList<OnSdkInitializationListener> initListeners = new ArrayList<>();

  public static SdkManagerImpl getInstance() {
    if (instance == null) {
      synchronized (SdkManagerImpl.class) {
        if (instance == null) {
          instance = new SdkManagerImpl();
        }
      }
    }
    return instance;
  }

  @Override
  public void enableDebug(boolean enabled) {
    this.debugEnabled = enabled;
  }

  @Override
  public OxSdkConfigurationImpl getSdkConfiguration() {
    return configuration;
  }

  @Override
  public String getSdkVersion() {
    return SdkVersionHelper.getSdkVersion(this);
  }

  @Override
  public void initialize(@NonNull Context context, @Nullable OnSdkInitializationListener initListener) {
    // The context is stored on every call, including when the SDK is already initialized.
    appContext = context.getApplicationContext();

    // When already initialized, the listener runs synchronously and is never queued.
    if (isSdkInitialed()) {
      if (initListener != null) {
        initListener.onInitializationComplete();
      }
      return;
    }

    getSdkVersion();
    // Reset before the attempt, so isSdkInitialed reports false while initialization is pending.
    initialized = false;
    if (initListener != null) {
      initListeners.add(initListener);
    }

    // If AdMob is already initialized, invoke listeners immediately
    try {
      InitializationStatus status = MobileAds.getInitializationStatus();
      if (status != null) {
        // Looks up the MobileAds entry in the adapter status map. A missing entry gives a null
        // state, which does not match READY.
        AdapterStatus adapterStatus = status.getAdapterStatusMap().get("com.google.android.gms.ads.MobileAds");
        AdapterStatus.State state = adapterStatus != null ? adapterStatus.getInitializationState() : null;
        // An already-started AdMob completes here without calling MobileAds.initialize again.
        if (AdapterStatus.State.READY == state) {
          initialized = true;
          getSdkVersion();
          for (OnSdkInitializationListener listener : initListeners) {
            if (listener != null) {
              listener.onInitializationComplete();
            }
          }
          initListeners.clear();
          ConsentManagerRegistry.INSTANCE.notifyContextReady(context);
          return;
        }
      }
    } catch (Exception ignored) {
    }

    // Every call made before completion starts MobileAds.initialize again, but the first callback
    // notifies all queued listeners and clears the list.
    MobileAds.initialize(context, initializationStatus -> onAdMobInitialized("AdMob", context, initializationStatus));
  }

  @Override
  public boolean isSdkInitialed() {
    return initialized;
  }

  @Override
  public void setCoreLevel(Context context, int coreLevel) {
    SdkVersionHelper.setCoreLevel(this, context, coreLevel);
  }

  @Override
  public boolean shouldShowConsentDialog() {
    // True only when the configuration's consent dialog state is APPLIES.
    return getSdkConfiguration().getConsentDialogState()
        == OxSdkConfiguration.ConsentDialogState.APPLIES;
  }

  @Override
  public void setHasUserConsent(boolean hasUserConsent, Context context) {
  }

  @Override
  public void setMute(Context context, boolean muten) {
  }

  @Override
  public void setUserId(Context context, String userId) {
    SdkVersionHelper.setUserId(this, context, userId);
  }

  @Override
  public void showMediationDebugger(Activity activity) {
  }

  // ─── Internal ───

  private void onAdMobInitialized(String enabledNetwork, Context context, InitializationStatus initializationStatus) {
    // The flag is set before the listeners run, so they already see isSdkInitialed return true.
    initialized = true;
    getSdkVersion();
    if (debugEnabled) {
      Map<String, AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();
      for (String adapterClass : statusMap.keySet()) {
        AdapterStatus status = statusMap.get(adapterClass);
        if (status != null) {
          String log = String.format(
              "Adapter name: %s, Description: %s, Latency: %d, Sate: %s",
              adapterClass,
              status.getDescription(),
              status.getLatency(),
              status.getInitializationState());
        }
      }
    }

    // Listeners are notified in registration order and then cleared, so a later callback does not
    // notify them a second time.
    for (OnSdkInitializationListener listener : initListeners) {
      if (listener != null) {
        listener.onInitializationComplete();
      }
    }
    initListeners.clear();
    ConsentManagerRegistry.INSTANCE.notifyContextReady(context);
  }
}
