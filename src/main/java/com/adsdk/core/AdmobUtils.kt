/*
 * Shared helpers for the ad adapters: they build errors under one fixed domain and extract the
 * placement id from the server parameters.
 */
package com.adsdk.core

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.mediation.MediationAdConfiguration
import org.json.JSONObject

object AdmobUtils {
    const val TAG: String = "AdmobMediationAdapter"

    private const val ERROR_DOMAIN = "com.adsdk.customadapters.admob.admob2admob"
    private const val SERVER_PARAMETER_FIELD = "parameter"
    private const val PLACEMENT_ID = "placementId"

    /**
     * Every adapter error, such as code 101 for a missing placement id, carries ERROR_DOMAIN.
     */
    fun createAdError(code: Int, errorMessage: String): AdError {
        return AdError(code, errorMessage, ERROR_DOMAIN)
    }

    // The server parameter holds a JSON object carrying the placement id.
    fun parsePlacementId(adConfiguration: MediationAdConfiguration): String {
        // A missing parameter, invalid JSON or an absent key each yield an empty string;
        // {"placementId":"abc"} yields abc.
        val json = adConfiguration.serverParameters.getString(SERVER_PARAMETER_FIELD) ?: return ""
        try {
            val jsonObject = JSONObject(json)
            return jsonObject.getString(PLACEMENT_ID)
        } catch (e: Exception) {
            return ""
        }
    }

}
