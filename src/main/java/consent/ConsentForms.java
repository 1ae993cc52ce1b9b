package consent;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.internal.consent_sdk.zzbg;
import com.google.android.gms.internal.consent_sdk.zzbq;
import com.google.android.gms.internal.consent_sdk.zzc;
import com.google.android.gms.internal.consent_sdk.zzct;

/**
 * Form object which shows/presents the consent window and handles error.
 */
public abstract class ConsentForms {

    /**
     * getConsentInformation.
     *
     * @param context context
     * @return ConsentInformation object
     */
    public static ConsentInformation getConsentInformation(Context context) {
        // Every method here reaches the consent state through zzc.zza for the given context, so
        // all of them share one source.
        return zzc.zza(context).zzb();
    }

    /**
     * Loads the consent form unless ads can already be requested, in which case the callback
     * is invoked right away with {@code null}.
     *
     * @param activity the activity
     * @param callback receives {@code null} or the error of the load
     */
    public static void loadConsentForm(Activity activity, ConsentForm.ConsentFormCallback callback) {
        // When ads can already be requested, no form is loaded and the callback gets null at once.
        if (zzc.zza(activity).zzb().canRequestAds()) {
            callback.onFormResult(null);
        } else {
            zzbq formLoader = zzc.zza(activity).zzc();
            zzct.zza();
            // Both arguments lead to the caller's callback: one wraps it together with the
            // activity, and the other passes onFormResult directly.
            formLoader.zzb(
                new zzbg(activity, callback),
                callback::onFormResult);
        }
    }

    /**
     * Callback interface for loading consent form.
     *
     * <p>This interface defines the voidCallback methods that will be invoked when a form successfully
     * loads.
     */

    public interface ConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm consentForm);
    }

    /**
     * Callback interface for loading consent form.
     *
     * <p>This interface defines the voidCallback methods that will be invoked when a form fails to load.
     */

    public interface ConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError formError);
    }

    /**
     * Show consent form.
     *
     * @param activity                 the consent form will be presented
     * @param showFormResultCallback the result callback
     */
    public static void showConsentForm(Activity activity,
        ConsentForm.ConsentFormCallback showFormResultCallback) {
        // Presenting goes through the same zzc.zza(...).zzc() object that loadConsentForm loads
        // with, using the given activity.
        zzc.zza(activity).zzc().zze(activity, showFormResultCallback);
    }
}
