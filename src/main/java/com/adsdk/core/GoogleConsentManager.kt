/*
 * Wraps the UMP consent API behind ConsentApi. requestConsent fetches consent info and tells the
 * listener whether a consent form is available, which is also what hasConsent returns afterwards.
 * showConsentDialog opens the privacy options form when forced. Otherwise it loads and shows the
 * consent form only when one is available and the status is REQUIRED. Each step logs an analytics
 * event through AnalyticsLogger with one shared eventBundle, so keys such as subject_to_gdpr or
 * error_msg put by earlier events also appear in later ones.
 */
package com.adsdk.core

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.adsdk.android.ads.gdpr.ConsentCheckResultListener
import com.adsdk.android.ads.gdpr.ConsentDialogDismissCallback
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * Google Ump SDK with encapsulation.
 */
class GoogleConsentManager : ConsentApi {

	/**
	 * Null until requestConsent runs; hasConsent and showConsentDialog treat null as no form
	 * available.
	 */
	var consentInformation: ConsentInformation? = null

	/**
	 * Reused for every event and changed by each tracker without being cleared.
	 */
	private val eventBundle = Bundle().apply {
		putString("platform", "google")
	}

	/**
	 * Left empty because consent state comes from requestConsent, so notifyContextReady has no
	 * effect on this manager.
	 */
	override fun initConsent(context: Context) {

	}

	fun trackConsentInit(context: Context) {
		AnalyticsLogger.logToAllTrackers(context, "consent_init", eventBundle)
	}

	override fun requestConsent(activity: Activity, listener: ConsentCheckResultListener?) {
		trackConsentInit(activity)

		// Users are not tagged as under the age of consent.
		val params = ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent(false).build()
		consentInformation = UserMessagingPlatform.getConsentInformation(activity)

		// On success, form availability is reported as being subject to GDPR. On failure the
		// listener gets false, so callers go on as not subject.
		consentInformation?.requestConsentInfoUpdate(activity, params, {
			val isSubjectToGDPR = consentInformation?.isConsentFormAvailable ?: false
			listener?.onConsentCheckResult(isSubjectToGDPR)

			AdLog.logDebugWithTag("GoogleConsentManager", "Consent check result, isSubjectToGDPR:$isSubjectToGDPR")
			trackSubjectToGdpr(activity, isSubjectToGDPR)
		}, { formError ->

			listener?.onConsentCheckResult(false)
			AdLog.logErrorWithTag("GoogleConsentManager", "Request consent error:" + formError.message)

			trackConsentError(activity, formError.message)
		})
	}

	override fun hasConsent(): Boolean {
              // The run block is reached only while consentInformation is null, that is before
              // requestConsent; it logs a warning and returns false.
              return consentInformation?.isConsentFormAvailable ?: run {
                      AdLog.logWarning("GoogleConsentManager", "Checking gdpr subject before consent initialized")
                      false
              }
      }

      override fun showConsentDialog(
              activity: Activity,
              forceToShow: Boolean,
              callback: ConsentDialogDismissCallback?,
      ): Boolean {
              val willShow: Boolean

              // Example: with forceToShow false, a form available and status REQUIRED, this is
              // true. With status OBTAINED it is false and nothing is shown.
              val needShowConsentForm = forceToShow || (
                      consentInformation?.isConsentFormAvailable == true &&
                              consentInformation?.consentStatus == ConsentInformation.ConsentStatus.REQUIRED
                      )

              if (forceToShow) {
                      // When forced, the return value reports only whether a form is available,
                      // but the privacy options form is launched either way.
                      willShow = consentInformation?.isConsentFormAvailable ?: false
                      // Launched in MainScope, so it runs on the main thread. The method returns
                      // before the form is dismissed, and onDismiss fires later from the form's
                      // callback.
                      MainScope().launch {
                              UserMessagingPlatform.showPrivacyOptionsForm(activity) { formError ->
                                      consentInformation?.let {
                                              AdLog.logDebugWithTag(
                                                      "GoogleConsentManager",
                                                      "On consent result, status:" + it.consentStatus
                                              )
                                      }
                                      // Dismissal is reported whether or not formError is set.
                                      callback?.onDismiss()
                                      trackDialogDismissed(activity, consentInformation?.consentStatus)
                              }
                      }
              } else {
                      willShow = needShowConsentForm
                      if (willShow) {
                              MainScope().launch {
                                      UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) { formError ->
                                              consentInformation?.let {
                                                      AdLog.logDebugWithTag(
                                                              "GoogleConsentManager",
                                                              "On consent result, status:" + it.consentStatus
                                                      )
                                              }
                                              callback?.onDismiss()
                                              trackDialogDismissed(activity, consentInformation?.consentStatus)
                                      }
                              }
                      }
              }

              // Logged on every call, including calls that show nothing.
              trackShowDialog(activity, forceToShow, willShow)
              return willShow
      }

      private fun trackSubjectToGdpr(context: Context, subjectToGdpr: Boolean) {
              eventBundle.putBoolean("subject_to_gdpr", subjectToGdpr)
              AnalyticsLogger.logToAllTrackers(context, "consent_init_finish", eventBundle)
      }

      private fun trackShowDialog(context: Context, forceToShow: Boolean, willShow: Boolean) {
              eventBundle.putBoolean("force_to_show", forceToShow)
              eventBundle.putBoolean("will_show", willShow)
              AnalyticsLogger.logToAllTrackers(context, "consent_show_dialog", eventBundle)
      }

      private fun trackDialogDismissed(context: Context, status: Int?) {
              // A null status leaves any earlier google_consent_status value in the shared bundle.
              status?.let { eventBundle.putInt("google_consent_status", it) }
              AnalyticsLogger.logToAllTrackers(context, "consent_dialog_dismissed", eventBundle)
      }

      private fun trackConsentError(context: Context, error: String?) {
              // A null message leaves any earlier error_msg in the shared bundle.
              error?.let { eventBundle.putString("error_msg", it) }
              AnalyticsLogger.logToAllTrackers(context, "consent_error", eventBundle)
      }
}
