/*
 * Reads the SIM country and the default locale's language to decide whether the device looks
 * Chinese; isChineseUser adds an override that returns false whenever one specific package is
 * installed.
 */
package call.free.international.phone.callfree.tools;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.Locale;

/**
 * 获取当前地区设置工具类
 */
public abstract class LocaleUtils {

    public static String getSimCountryCode(Context context) {
        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        String countryCode = null;
        // Without a telephony service the result is null, which isChineseRegion treats as not
        // Chinese.
        if (tm != null) {
            countryCode = tm.getSimCountryIso();
        }
        return countryCode;
    }

    public static String getSystemLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * check the country if is China
     *
     * @return <code>true</code> if the user is Chinese
     */
    public static boolean isChineseUser(Context context) {
        if (CommonTools.isPackageInstalled(context, "com.emojifamily.emoji.keyboard.tool.adunlocker")) {
            return false;
        }
        return isChineseRegion(context);
    }

    public static boolean isChineseRegion(Context context) {
        String simCountryCode = LocaleUtils.getSimCountryCode(context);
        // && binds tighter than ||, so the language test alone is enough: a SIM from another
        // country with language "zh" still returns true.
        return simCountryCode != null && "cn".equals(simCountryCode.toLowerCase())
                || "zh".equals(LocaleUtils.getSystemLanguage().toLowerCase());
    }
}
