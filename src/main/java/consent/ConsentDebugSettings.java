package consent;

import android.content.Context;

import com.google.android.gms.internal.consent_sdk.zzcn;

import java.util.ArrayList;
import java.util.List;

/** Set of settings that may be useful for debug. */
public class ConsentDebugSettings {

  private final boolean testDevice;

  private final int debugGeography;

  ConsentDebugSettings(boolean testDevice, Builder builder, ConsentConfig consentConfig) {

    this.testDevice = testDevice;
    // The geography is copied at construction, so later changes to the builder do not reach
    // settings already built.
    this.debugGeography = Builder.getDebugGeography(builder);
  }

  public int getDebugGeography() {
    return debugGeography;
  }

  /** Whether the device is a test device for debug purposes. */
  public boolean isTestDevice() {
    return testDevice;
  }

  /** Builder class for {@link ConsentDebugSettings}. */
  public static class Builder {

    private final Context context;

    private final List testDeviceIds = new ArrayList<>();

    private boolean forceTestDevice;

    private int debugGeography = 0;

    /** Create a {@link Builder} object. */
    public Builder(Context context) {
      // Keeping only the application context stops the builder from holding an Activity alive.
      this.context = context.getApplicationContext();
    }

    static int getDebugGeography(Builder builder) {
      return builder.debugGeography;
    }

    /** Create a {@link ConsentDebugSettings} object with elements specified in this builder. */
    public ConsentDebugSettings build() {
      // The device counts as a test device if zzcn.zzb() is true, if testDeviceIds holds the value
      // of zzcn.zza(context), or if forceTestDevice is set. Any one of these is enough.
      boolean testDevice =
          zzcn.zzb()
              || testDeviceIds.contains(zzcn.zza(context))
              || forceTestDevice;
      return new ConsentDebugSettings(testDevice, this, null);
    }
  }
}
