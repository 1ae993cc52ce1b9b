/*
 * Handles install-referrer broadcasts. onReceive takes the "referrer" string extra, and
 * parseReferrer URL-decodes it and reads known tracking query parameters. When any of those
 * parameters is present, the install is classified into an audience code written to ReferrerStore
 * under "com.install.referrer.audiences.type". The returned Bundle only marks which parameters
 * were present, and a text dump of itself is added to it. getAudienceType reads the code back,
 * trying the default SharedPreferences first and falling back to ReferrerStore.
 */
package com.base.sdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import base.referrer.store.ReferrerStore;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Receiver for install referrer info.
 */
public class InstallReferrerReceiver extends BroadcastReceiver {

    /**
     * Renders each key and value as "Bundle{ key => value; ... }Bundle"; e.g. a bundle holding
     * only utm_source gives "Bundle{ utm_source => utm_source; }Bundle". A null bundle gives null.
     */
    private static String describeBundle(Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        String content = "Bundle{";
        String key;
        for (Object aKeySet : bundle.keySet()) {
            key = (String) aKeySet;
            content += " " + key + " => " + bundle.get(key) + ";";
        }
        content += " }Bundle";
        return content;
    }

    /**
     * True only for utm_source "appcross" together with utm_medium "recommend"; a null parameter
     * never matches either literal.
     */
    private boolean isAppCrossRecommend(String utmSource, String utmMedium) {
        return TextUtils.equals(utmSource, "appcross") && TextUtils.equals(utmMedium, "recommend");
    }

    /**
     * Checked first among the audience tests in parseReferrer, so an organic Play install wins
     * over every other classification.
     */
    private boolean isGooglePlayOrganic(String utmSource, String utmMedium) {
        return TextUtils.equals(utmSource, "google-play") && TextUtils.equals(utmMedium, "organic");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any exception, including a bad percent-escape thrown by URLDecoder before anything is
        // stored, ends handling of the broadcast silently.
        try {
            String referrer = intent.getStringExtra("referrer");
            // not valid referrer intent
            if (TextUtils.isEmpty(referrer)) {
                return;
            }

            // parseReferrer always returns a Bundle, so putString here cannot hit null; with no
            // tracking keys the dump is "Bundle{ }Bundle".
            Bundle data = parseReferrer(context, referrer);
            // bundle info
            data.putString("bundle", describeBundle(data));
        } catch (Exception e) {
            /* silence */
            return;
        }
    }

    @SuppressWarnings("ConstantConditions")
    private Bundle parseReferrer(Context context, String referrer) throws UnsupportedEncodingException {
        // Decoding first turns a fully encoded referrer such as utm_source%3Dx%26utm_medium%3Dy
        // into utm_source=x&utm_medium=y before parsing.
        String decodeRefString = URLDecoder.decode(referrer, "UTF-8");
        // A bare parameter string gets a leading "?" so Uri treats all of it as the query; e.g.
        // "utm_source=google-play&utm_medium=organic" becomes
        // "?utm_source=google-play&utm_medium=organic". A string already holding "?" is parsed as
        // it is.
        if (!decodeRefString.contains("?")) {
            decodeRefString = "?" + decodeRefString;
        }
        Uri uri = Uri.parse(decodeRefString);
        String utmCampaign = null;
        String utmSource = null;
        String utmMedium = null;
        String gclid = null;
        String campaignId = null;
        String campaignType = null;
        String adPayload = null;
        String apps = null;
        String conversion = null;

        // Android's getQueryParameter throws on opaque URIs, so for those every field stays null
        // and an empty Bundle is returned.
        if (uri.isHierarchical()) {
            utmCampaign = uri.getQueryParameter("utm_campaign");
            utmSource = uri.getQueryParameter("utm_source");
            utmMedium = uri.getQueryParameter("utm_medium");
            gclid = uri.getQueryParameter("gclid");
            campaignId = uri.getQueryParameter("campaignid");
            campaignType = uri.getQueryParameter("campaigntype");
            adPayload = uri.getQueryParameter("adsplayload");
            apps = uri.getQueryParameter("ai");
            conversion = uri.getQueryParameter("conv");
        }

        // campaigntype alone does not open this block; it is only recorded when another parameter
        // already did.
        Bundle result = new Bundle();
        // only when the referrer carries tracking params
        if (!TextUtils.isEmpty(utmCampaign) || !TextUtils.isEmpty(utmSource) || !TextUtils.isEmpty(utmMedium)
                || !TextUtils.isEmpty(gclid) || !TextUtils.isEmpty(campaignId) || !TextUtils.isEmpty(adPayload)
                || !TextUtils.isEmpty(apps) || !TextUtils.isEmpty(conversion)) {
            // Each present parameter is stored with its own name as the value, so the bundle marks
            // presence and never carries the referrer's actual values.
            if (!TextUtils.isEmpty(adPayload)) {
                result.putString("adsplayload", "adsplayload");
            }
            if (!TextUtils.isEmpty(apps)) {
                result.putString("ai", "ai");
            }
            if (!TextUtils.isEmpty(conversion)) {
                result.putString("conv", "conv");
            }
            if (!TextUtils.isEmpty(utmCampaign)) {
                result.putString("utm_campaign", "utm_campaign");
            }
            if (!TextUtils.isEmpty(utmSource)) {
                result.putString("utm_source", "utm_source");
            }
            if (!TextUtils.isEmpty(utmMedium)) {
                result.putString("utm_medium", "utm_medium");
            }
            if (!TextUtils.isEmpty(gclid)) {
                result.putString("gclid", "gclid");
            }
            if (!TextUtils.isEmpty(campaignId)) {
                result.putString("campaignid", "campaignid");
            }
            if (!TextUtils.isEmpty(campaignType)) {
                result.putString("campaigntype", "campaigntype");
            }

            String utmContent = uri.getQueryParameter("utm_content");
            if (!TextUtils.isEmpty(utmContent)) {
                result.putString("utm_content", "utm_content");
            }

            String utmTerm = uri.getQueryParameter("utm_term");
            if (!TextUtils.isEmpty(utmTerm)) {
                result.putString("utm_term", "utm_term");
            }

            String network = uri.getQueryParameter("network");
            if (!TextUtils.isEmpty(network)) {
                result.putString("network", "network");
            }

            // Audience codes are tried in order: organic Play 10001, cross recommend 10002, both
            // campaign id and type present 10003, otherwise 20000. For example,
            // utm_source=appcross&utm_medium=recommend&campaignid=5&campaigntype=x stores 10002,
            // because the earlier test wins.
            ReferrerStore store = ReferrerStore.getInstance();
            if (isGooglePlayOrganic(utmSource, utmMedium)) {
                store.put("com.install.referrer.audiences.type", Integer.valueOf(10001));
            } else if (isAppCrossRecommend(utmSource, utmMedium)) {
                store.put("com.install.referrer.audiences.type", Integer.valueOf(10002));
            } else if (hasCampaignParams(campaignId, campaignType)) {
                store.put("com.install.referrer.audiences.type", Integer.valueOf(10003));
            } else {
                store.put("com.install.referrer.audiences.type", Integer.valueOf(20000));
            }
        }
        return result;
    }

    /**
     * Both values must be non-empty; an id without a type falls through to code 20000.
     */
    private boolean hasCampaignParams(String campaignId, String campaignType) {
        return !TextUtils.isEmpty(campaignId) && !TextUtils.isEmpty(campaignType);
    }

    /**
     * Get the audience the user was acquired into
     *
     * @param context the context
     * @return user classification
     */
    @SuppressWarnings("unused")
    public static int getAudienceType(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // -1 means the preferences hold no audience code; parseReferrer itself writes only to
        // ReferrerStore.
        int audienceType = sharedPreferences.getInt("com.install.referrer.audiences.type", -1);
        if (audienceType == -1) {
            // Falls back to ReferrerStore, passing 10001 as the fallback argument; if that still
            // yields null the method returns -1.
            Object obj = ReferrerStore.getInstance().get("com.install.referrer.audiences.type", Integer.valueOf(10001));
            if (obj != null) {
                audienceType = (int) obj;
            }
        }
        return audienceType;
    }
}
