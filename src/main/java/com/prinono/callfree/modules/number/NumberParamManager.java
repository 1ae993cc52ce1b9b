/*
 * Turns a NumberParameter into RequestParams for a number search, and resets a NumberParameter to
 * its defaults. buildParam reads every key name from string resources, so it needs a Context.
 * String fields are sent only when non-empty, while the seven boolean flags are always sent.
 * resetParameter clears all string fields to "" and sets the flags, so buildParam on a freshly
 * reset parameter emits only the flags.
 */
package com.prinono.callfree.modules.number;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import call.free.international.phone.call.R;

import com.prinono.callfree.modules.constant.ApiConstants;
import com.prinono.callfree.modules.entity.NumberParameter;
import com.loopj.android.http.RequestParams;

public class NumberParamManager {

    /**
     * These are separators for building a query string by hand: MARK opens the query after the
     * base URL, and AND joins each later pair.
     */
    private static final char MARK = '?';
    private static final char EQUAL = '=';
    private static final char AND = '&';

    public static RequestParams buildParam(Context context, NumberParameter numberParameter) {
        Resources resources = context.getResources();
        RequestParams params = new RequestParams();
        // TextUtils.isEmpty treats null and "" alike, so an unset or reset field is left out
        // rather than sent as an empty value.
        if (!TextUtils.isEmpty(numberParameter.getType())) {
            params.put(getString(resources, R.string.type),
                    numberParameter.getType());
        }
        if (!TextUtils.isEmpty(numberParameter.getAreaCode())) {
            params.put(getString(resources, R.string.area_code),
                    numberParameter.getAreaCode());
        }
        if (!TextUtils.isEmpty(numberParameter.getCountry())) {
            params.put(getString(resources, R.string.country), numberParameter.getCountry());
        }
        if (!TextUtils.isEmpty(numberParameter.getContains())) {
            params.put(getString(resources, R.string.contains), numberParameter.getContains());
        }
        if (!TextUtils.isEmpty(numberParameter.getDistance())) {
            params.put(getString(resources, R.string.distance), numberParameter.getDistance());
        }
        if (!TextUtils.isEmpty(numberParameter.getInLata())) {
            params.put(getString(resources, R.string.inlata), numberParameter.getInLata());
        }
        if (!TextUtils.isEmpty(numberParameter.getInPostalCode())) {
            params.put(getString(resources, R.string.inpostalcode), numberParameter.getInPostalCode());
        }
        if (!TextUtils.isEmpty(numberParameter.getInRateCenter())) {
            params.put(getString(resources, R.string.inratecenter), numberParameter.getInRateCenter());
        }
        if (!TextUtils.isEmpty(numberParameter.getInRegion())) {
            params.put(getString(resources, R.string.inregion), numberParameter.getInRegion());
        }
        if (!TextUtils.isEmpty(numberParameter.getNearLatLong())) {
            params.put(getString(resources, R.string.nearlatlong), numberParameter.getNearLatLong());
        }
        if (!TextUtils.isEmpty(numberParameter.getNearNumber())) {
            params.put(getString(resources, R.string.nearnumber), numberParameter.getNearNumber());
        }
        // The flags are put unconditionally. For example, a reset parameter with only country set
        // to "US" yields the country entry plus these seven boolean entries.
        params.put(getString(resources, R.string.beta), Boolean.valueOf(numberParameter.isBeta()));
        params.put(getString(resources, R.string.excludealladdressrequired), Boolean.valueOf(numberParameter
                .isExcludeAllAddressRequired()));
        params.put(getString(resources, R.string.excludeforeignaddressrequired), Boolean.valueOf(numberParameter
                .isExcludeForeignAddressRequired()));
        params.put(getString(resources, R.string.excludelocaladdressrequired), Boolean.valueOf(numberParameter
                .isExcludeLocalAddressRequired()));
        params.put(getString(resources, R.string.mmsenabled), Boolean.valueOf(numberParameter.isMmsEnabled()));
        params.put(getString(resources, R.string.smsenabled), Boolean.valueOf(numberParameter.isSmsEnabled()));
        params.put(getString(resources, R.string.voiceenabled), Boolean.valueOf(numberParameter.isVoiceEnabled()));
        return params;
    }

    /**
     * The defaults are beta false, and true for the three exclude-address flags and for the MMS,
     * SMS and voice flags. Every string field becomes "", which buildParam then omits.
     */
    public static void resetParameter(NumberParameter numberParameter) {
        numberParameter.setAreaCode("");
        numberParameter.setCountry("");
        numberParameter.setBeta(false);
        numberParameter.setContains("");
        numberParameter.setDistance("");
        numberParameter.setExcludeAllAddressRequired(true);
        numberParameter.setExcludeForeignAddressRequired(true);
        numberParameter.setExcludeLocalAddressRequired(true);
        numberParameter.setInLata("");
        numberParameter.setInPostalCode("");
        numberParameter.setInRateCenter("");
        numberParameter.setInRegion("");
        numberParameter.setMmsEnabled(true);
        numberParameter.setNearLatLong("");
        numberParameter.setNearNumber("");
        numberParameter.setSmsEnabled(true);
        numberParameter.setVoiceEnabled(true);
        numberParameter.setType("");
    }

    private static String getString(Resources resources, int resId) {
        return resources.getString(resId);
    }

    /**
     * Appends '?' only when the builder holds exactly ApiConstants.BASE_URL, which is the state
     * before the first pair. Otherwise it appends '&', so a builder holding the base URL plus
     * anything else gets '&'.
     */
    private static void addAndSymbol(StringBuilder stringBuilder) {
        if (stringBuilder.toString().equals(ApiConstants.BASE_URL)) {
            stringBuilder.append(MARK);
        } else {
            stringBuilder.append(AND);
        }
    }

}
