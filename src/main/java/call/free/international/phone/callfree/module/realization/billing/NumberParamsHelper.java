/*
 * Turns a NumberParameter into a ParamsBuilder for a request, and resets a NumberParameter to its
 * defaults. buildParams looks up each key text in string resources and hands each key and value to
 * ParamsBuilder.checkParam. Area code and country are passed only when non-empty, while the beta,
 * three address-exclusion, MMS, SMS and voice flags are passed on every call as "true" or "false"
 * text. resetParameter empties both text fields, so calling buildParams right after a reset passes
 * only the seven flag entries.
 */
package call.free.international.phone.callfree.module.realization.billing;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import call.free.international.phone.call.R;

import com.cysabex.nethunter.request.ParamsBuilder;

public abstract class NumberParamsHelper {


    public static ParamsBuilder buildParams(Context context, NumberParameter numberParameter ){
        final Resources resources = context.getResources();
        ParamsBuilder params = new ParamsBuilder();
        // TextUtils.isEmpty treats null and "" alike, so with no area code checkParam is not
        // called for that key at all.
        if (!TextUtils.isEmpty(numberParameter.getAreaCode())) {
            params.checkParam(getResourceString(resources, R.string.area_code), numberParameter.getAreaCode());
        }

        if (!TextUtils.isEmpty(numberParameter.getCountry())) {
            params.checkParam(getResourceString(resources, R.string.country), numberParameter.getCountry());
        }
       
        // Flags are passed as String.valueOf text, so isBeta() returning false becomes "false".
        params.checkParam(getResourceString(resources, R.string.beta), String.valueOf(numberParameter.isBeta()));
        params.checkParam(getResourceString(resources, R.string.excludealladdressrequired), String.valueOf(numberParameter.isExcludeAllAddressRequired()));
        params.checkParam(getResourceString(resources, R.string.excludeforeignaddressrequired), String.valueOf(numberParameter.isExcludeForeignAddressRequired()));
        params.checkParam(getResourceString(resources, R.string.excludelocaladdressrequired), String.valueOf(numberParameter.isExcludeLocalAddressRequired()));
       
        params.checkParam(getResourceString(resources, R.string.mmsenabled), String.valueOf(numberParameter.isMmsEnabled()));
       
        params.checkParam(getResourceString(resources, R.string.smsenabled), String.valueOf(numberParameter.isSmsEnabled()));
        params.checkParam(getResourceString(resources, R.string.voiceenabled), String.valueOf(numberParameter.isVoiceEnabled()));
       
        return params;
    }

    /**
     * Thin wrapper over Resources.getString; an unknown id throws Resources.NotFoundException.
     */
    private static String getResourceString(Resources resources, int resId) {
        return resources.getString(resId);
    }

    /**
     * Mutates the given object in place. Fields such as contains, distance, type and the in* and
     * near* fields are reset here, but buildParams never reads them.
     */
    public static void resetParameter(NumberParameter numberParameter) {
        numberParameter.setAreaCode("");
        numberParameter.setCountry("");
        numberParameter.setBeta(false);
        numberParameter.setContains("");
        numberParameter.setDistance("");
        // Unlike beta, which resets to false, the three exclude flags and the MMS, SMS and voice
        // flags reset to true.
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
}
