/*
 * Builds accessibility content descriptions for call-log rows from CallDetails. It combines string
 * resources with a CallDetailFormatter, which supplies type/location and date text, and a
 * PhoneAccountLabelCache, which supplies the account label. bindDescriptions describes the photo
 * badge and primary view and stores the display label on the view holder. setActionDescriptions
 * later reads that stored label for the action buttons, so it depends on bindDescriptions having
 * run first.
 */
package app.calls;

import android.content.res.Resources;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import call.free.international.phone.call.R;
import call.free.international.phone.callfree.tools.LogUtils;

class CallLogItemHelper {
    private final CallDetailFormatter textFormatter;
    private final Resources resources;
    private final PhoneAccountLabelCache accountLabeler;

    public CallLogItemHelper(CallDetailFormatter callDetailFormatter, Resources resources, PhoneAccountLabelCache phoneAccountLabelCache) {
        this.textFormatter = callDetailFormatter;
        this.resources = resources;
        this.accountLabeler = phoneAccountLabelCache;
    }

    private CharSequence contactDescription(CallDetails callDetails) {
        return this.resources.getString(R.string.description_contact_details, new Object[]{displayName(callDetails)});
    }


    /**
     * Uses the first entry as the primary type. An empty array yields 3, which callTypeResId maps
     * to the missed-call description.
     */
    private int primaryCallType(int[] callTypes) {
        if (callTypes.length > 0) {
            return callTypes[0];
        }
        return 3;
    }


    /**
     * A null or empty name falls back to the display number.
     */
    private CharSequence displayName(CallDetails callDetails) {
        return !TextUtils.isEmpty(callDetails.name) ? callDetails.name : callDetails.displayNumber;
    }


    /**
     * Assembled in a fixed order: a call-count prefix only when there is more than one type (three
     * types gives description_num_calls with 3), then a video prefix when bit 0 of features is
     * set, then the call-type template. That template is filled with the name, the type/location
     * or "", the date, and the account phrase or "" when no label exists.
     */
    public CharSequence describe(CallDetails callDetails) {
        int primaryCallType = primaryCallType(callDetails.callTypes);
        CharSequence displayName = displayName(callDetails);
        CharSequence typeOrLocation = this.textFormatter.getTypeOrLocation(callDetails);
        CharSequence callDate = this.textFormatter.getCallDate(callDetails);
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        if (callDetails.callTypes.length > 1) {
            spannableStringBuilder.append(this.resources.getString(R.string.description_num_calls, callDetails.callTypes.length));
        }
        if ((callDetails.features & 1) == 1) {
            spannableStringBuilder.append(this.resources.getString(R.string.description_video_call));
        }
        int callTypeRes = callTypeResId(callDetails.callTypes);
        String label = accountLabeler.getLabel(callDetails.phoneAccountHandle);
        CharSequence charSequence = label == null ? "" :
                TextUtils.expandTemplate(resources.getString(R.string.description_phone_account), label);
        spannableStringBuilder.append(TextUtils.expandTemplate(resources.getString(callTypeRes), displayName, typeOrLocation == null ? "" : typeOrLocation, callDate, charSequence));
        return spannableStringBuilder;
    }

    /**
     * Type 3 maps to missed, 1 to answered, and every other value to outgoing.
     */
    public int callTypeResId(int[] callTypes) {
        int primaryCallType = primaryCallType(callTypes);
        if (primaryCallType == 3) {
            return R.string.description_incoming_missed_call;
        }
        if (primaryCallType == 1) {
            return R.string.description_incoming_answered_call;
        }
        return R.string.description_outgoing_call;
    }

    /**
     * Reads displayLabel as stored by bindDescriptions; a null label is logged and replaced with
     * "". The three action views must already be inflated, or this throws.
     */
    public void setActionDescriptions(CallLogViewHolder callLogViewHolder) {
        if (callLogViewHolder.displayLabel == null) {
            LogUtils.logWarning("CallLogListItemHelper", "setActionContentDescriptions; name or number is null.");
        }
        CharSequence charSequence = callLogViewHolder.displayLabel;
        if (charSequence == null) {
            charSequence = "";
        }
        callLogViewHolder.createContactAction.setContentDescription(TextUtils.expandTemplate(this.resources.getString(R.string.description_create_new_contact_action), charSequence));
        callLogViewHolder.addToContactAction.setContentDescription(TextUtils.expandTemplate(this.resources.getString(R.string.description_add_to_existing_contact_action), charSequence));
        callLogViewHolder.detailsAction.setContentDescription(TextUtils.expandTemplate(this.resources.getString(R.string.description_details_action), charSequence));
    }

    public void bindDescriptions(CallLogViewHolder callLogViewHolder, CallDetails callDetails) {
        this.textFormatter.setDetails(callLogViewHolder.actionViews, callDetails);
        callLogViewHolder.photoBadge.setContentDescription(contactDescription(callDetails));
        callLogViewHolder.primaryActionView.setContentDescription(describe(callDetails));
        callLogViewHolder.displayLabel = displayName(callDetails);
    }
}
