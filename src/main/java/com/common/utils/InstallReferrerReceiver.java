/*
 * Handles the install-referrer broadcast by reading its "referrer" extra, turning it into a Bundle
 * of campaign parameters, logging events through EventLogger, and passing the raw string on
 * through HttpClients. onReceive drives the flow. parseReferrer decodes the string and reads its
 * query parameters. As a side effect it classifies the install audience into an int stored under
 * "com.install.referrer.audiences.type" in the default shared preferences, checking the is...
 * predicates in a fixed order. Any exception while parsing or sending is reduced to a single
 * logged event.
 */
package com.common.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import app.net.http.client.core.HttpClients;

import com.loopj.android.http.e;
import com.loopj.android.http.r;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class InstallReferrerReceiver extends BroadcastReceiver {
    /**
     * Renders each key and value as " key => value;" between "Bundle{" and " }Bundle", so
     * {utm_source=x} gives "Bundle{ utm_source => x; }Bundle". A null bundle yields null.
     */
    private static String bundleToString(Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        String bundleString = "Bundle{";
        for (String key : bundle.keySet()) {
            bundleString += " " + key + " => " + bundle.get(key) + ";";
        }
        bundleString += " }Bundle";
        return bundleString;
    }

    /**
     * Both values must match exactly and case-sensitively; TextUtils.equals treats a null against
     * a literal as unequal.
     */
    private boolean isAppCrossRecommend(String utmSource, String utmMedium) {
        return TextUtils.equals(utmSource, "appcross") && TextUtils.equals(utmMedium, "recommend");
    }

    private boolean isGooglePlayOrganic(String utmSource, String utmMedium) {
        return TextUtils.equals(utmSource, "google-play") && TextUtils.equals(utmMedium, "organic");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Logged before any check, so install_total counts every broadcast, including ones that
        // fail later.
        EventLogger.logEvent(context, "install_total");
        try {
            String referrer = intent.getStringExtra("referrer");
            // An absent or empty extra is counted as a third-party audience, but unlike the
            // fallback in parseReferrer it writes no audience type to preferences.
            if (TextUtils.isEmpty(referrer)) {
                EventLogger.logEvent(context, "AUDIENCES_THIRD_PART");
                EventLogger.logEvent(context, "install_no_referrer");
                return;
            }
            Bundle bundle = parseReferrer(context, referrer);
            // bundleToString runs before the "bundle" key is added, so the summary lists only the
            // parsed parameters. If no recognised key was found, the bundle is empty and the
            // summary is "Bundle{ }Bundle".
            bundle.putString("bundle", bundleToString(bundle));
            EventLogger.logEvent(context, "install_with_referrer", bundle);
            sendReferrerLog(referrer);
        } catch (Exception e) {
            EventLogger.logEvent(context, "install_parse_referrer_exception");
        }
    }

    private Bundle parseReferrer(Context context, String referrerString) throws UnsupportedEncodingException {
        // Decoding happens only here; sendReferrerLog forwards the raw, undecoded string.
        String _referrerString = URLDecoder.decode(referrerString, "UTF-8");
        // Prefix with '?' so the referrer is parsed as a query string
        if (!_referrerString.contains("?")) {
            _referrerString = "?" + _referrerString;
        }
        // Example: "utm_source%3Dgoogle-play%26utm_medium%3Dorganic" decodes to
        // "utm_source=google-play&utm_medium=organic", is prefixed to "?utm_source=...", and its
        // query yields utm_source "google-play" and utm_medium "organic".
        Uri referrerUri = Uri.parse(_referrerString);
        Bundle bundle = new Bundle();
        String utmSource = null;
        String utmMedium = null;
        String gclid = null;
        String campaignId = null;
        String campaignType = null;
        String utmCampaign = null;
        if (referrerUri.isHierarchical()) {
            utmCampaign = referrerUri.getQueryParameter("utm_campaign");
            utmSource = referrerUri.getQueryParameter("utm_source");
            utmMedium = referrerUri.getQueryParameter("utm_medium");
            gclid = referrerUri.getQueryParameter("gclid");
            campaignId = referrerUri.getQueryParameter("campaignid");
            campaignType = referrerUri.getQueryParameter("campaigntype");
        }
        String anid;
        // Parameters are copied and the audience classified only when at least one of these five
        // is non-empty. campaigntype alone does not qualify. With none of them, the empty bundle
        // is returned and no preference is written.
        if (!TextUtils.isEmpty(utmCampaign) || !TextUtils.isEmpty(utmSource) || !TextUtils.isEmpty(utmMedium) || !TextUtils.isEmpty(gclid) || !TextUtils.isEmpty(campaignId)) {
            if (!TextUtils.isEmpty(utmCampaign)) {
                bundle.putString("utm_campaign", utmCampaign);
            }
            if (!TextUtils.isEmpty(utmSource)) {
                bundle.putString("utm_source", utmSource);
            }
            if (!TextUtils.isEmpty(utmMedium)) {
                bundle.putString("utm_medium", utmMedium);
            }
            if (!TextUtils.isEmpty(gclid)) {
                bundle.putString("gclid", gclid);
            }
            if (!TextUtils.isEmpty(campaignId)) {
                bundle.putString("campaignid", campaignId);
            }
            if (!TextUtils.isEmpty(campaignType)) {
                bundle.putString("campaigntype", campaignType);
            }
            // These further parameters are read only inside this branch, so a referrer carrying
            // just utm_content, for instance, produces an empty bundle.
            String utmContent = referrerUri.getQueryParameter("utm_content");
            String utmTerm = referrerUri.getQueryParameter("utm_term");
            String network = referrerUri.getQueryParameter("network");
            String aclid = referrerUri.getQueryParameter("aclid");
            String cp1 = referrerUri.getQueryParameter("cp1");
            anid = referrerUri.getQueryParameter("anid");
            if (!TextUtils.isEmpty(utmContent)) {
                bundle.putString("utm_content", utmContent);
            }
            if (!TextUtils.isEmpty(utmTerm)) {
                bundle.putString("utm_term", utmTerm);
            }
            if (!TextUtils.isEmpty(network)) {
                bundle.putString("network", network);
            }
            if (!TextUtils.isEmpty(aclid)) {
                bundle.putString("aclid", aclid);
            }
            if (!TextUtils.isEmpty(cp1)) {
                bundle.putString("cp1", cp1);
            }
            if (!TextUtils.isEmpty(anid)) {
                bundle.putString("anid", anid);
            }
            // The checks run in order and the first match wins: "google-play"/"organic" stores
            // 10001, "appcross"/"recommend" stores 10002, both campaignid and campaigntype present
            // stores 10003, and anything else stores 20000. commit() writes synchronously and
            // replaces any earlier value.
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            if (isGooglePlayOrganic(utmSource, utmMedium)) {
                EventLogger.logEvent(context, "AUDIENCE_GP_ORGANIC");
                sharedPreferences.edit().putInt("com.install.referrer.audiences.type", 10001).commit();
            } else if (isAppCrossRecommend(utmSource, utmMedium)) {
                EventLogger.logEvent(context, "AUDIENCES_APPCROSS");
                sharedPreferences.edit().putInt("com.install.referrer.audiences.type", 10002).commit();
            } else if (isAdwordsCampaign(campaignId, campaignType)) {
                EventLogger.logEvent(context, "AUDIENCES_ADWORDS");
                sharedPreferences.edit().putInt("com.install.referrer.audiences.type", 10003).commit();
            } else {
                EventLogger.logEvent(context, "AUDIENCES_THIRD_PART");
                sharedPreferences.edit().putInt("com.install.referrer.audiences.type", 20000).commit();
            }
        }
        return bundle;
    }

    /**
     * Both values must be non-empty; a campaignid without campaigntype falls through to the
     * third-party case.
     */
    private boolean isAdwordsCampaign(String campaignId, String campaignType) {
        return !TextUtils.isEmpty(campaignId) && !TextUtils.isEmpty(campaignType);
    }

    /**
     * Hands the undecoded referrer, with a fixed package name under "packagename", to the shared
     * client from HttpClients. The reply goes to a ReferrerResponseHandler that holds this
     * receiver.
     */
    private void sendReferrerLog(String referrerString) {
        e httpClient = HttpClients.getClient();
        r params = new r();
        params.b("packagename", "call.free.international.phone.call");
        params.b("referrer", referrerString);
        httpClient.b("https://api.vendor.example/packageLog/installreferrer.php", params, new ReferrerResponseHandler(this));
    }
}
