package sdkinfo;

import android.content.Context;

import com.adsdk.core.OxSdkApi;

/**
 * Default bodies of OxSdkApi members that an implementation hands on unchanged: the wrapper's
 * version, and a core level or user id that the mediation SDK has no use for.
 */
public final class SdkVersionHelper {

    /** Version of this ad SDK wrapper. */
    public static final String SDK_VERSION = "1.0";

    private SdkVersionHelper() {
    }

    public static String getSdkVersion(OxSdkApi api) {
        return SDK_VERSION;
    }

    public static void setCoreLevel(OxSdkApi api, Context context, int coreLevel) {
    }

    public static void setUserId(OxSdkApi api, Context context, String userId) {
    }
}
