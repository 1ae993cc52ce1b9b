/*
 * Implements ConsentApi on top of the AppLovin SDK. requestConsent stores the application context
 * and listener, and answers at once only if an SDK is already initialized. Otherwise the answer
 * waits for initConsent, which the registry's notifyContextReady can call later. hasConsent is
 * true only when PreferenceHelper's mediation type is 0 and the AppLovin configuration says the
 * consent dialog applies. showConsentDialog launches dialogs through ConsentManager, and each step
 * logs an analytics event with a shared bundle.
 */
package com.adsdk.core

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.adsdk.android.ads.gdpr.ConsentCheckResultListener
import com.adsdk.android.ads.gdpr.ConsentDialogDismissCallback
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration

/**
 * AppLovin SDK with encapsulation.
 */
class MaxConsentManager : ConsentApi {

	/**
	 * Pending listener. initConsent clears it after the first answer, so repeated calls report at
	 * most once.
	 */
	private var listener: ConsentCheckResultListener? = null

	@SuppressLint("StaticFieldLeak")
	private var appContext: Context? = null
	private val eventBundle = Bundle().apply {
		putString("platform", "max")
	}

	override fun requestConsent(activity: Activity, listener: ConsentCheckResultListener?) {
		appContext = activity.applicationContext
		trackConsentInit(activity)

		this.listener = listener

		/** Need to call Applovin SDK initialized first. */
		if (AppLovinAdSdk.getInstance().isSdkInitialed() || SdkManagerImpl.getInstance().isSdkInitialed()) {
			initConsent(activity)
		}
	}

	fun trackConsentInit(context: Context) {
		AnalyticsLogger.logToAllTrackers(context, "consent_init", eventBundle)
	}

	fun trackDialogDismissed(context: Context) {
		AnalyticsLogger.logToAllTrackers(context, "consent_dialog_dismissed", eventBundle)
	}

	override fun initConsent(context: Context) {
		// Runs only while a listener is pending; with no listener nothing is reported or tracked.
		listener?.let {
			val gdpr = hasConsent()
			listener?.onConsentCheckResult(gdpr)
			listener = null

			if (gdpr) {
				// UnityGdprHelper.initGdprConsent runs only when the user is subject to GDPR.
				UnityGdprHelper.initGdprConsent(context)
			}

			trackSubjectToGdpr(context, gdpr)
		}
	}

	override fun hasConsent(): Boolean {
              val context = appContext ?: return false
              // Any mediation type other than 0 returns false without querying AppLovin.
              if (PreferenceHelper.getMediationType(context) == 0) {
                      // This only logs a warning: the configuration is still read, and a null
                      // configuration gives false.
                      if (!AppLovinSdk.getInstance(context).isInitialized) {
                              AdLog.logWarning("MaxConsentManager", "Checking gdpr subject before consent initialized")
                      }

                      return AppLovinSdk.getInstance(context).configuration?.consentDialogState == AppLovinSdkConfiguration.ConsentDialogState.APPLIES
              }

              return false
      }

      override fun showConsentDialog(
              activity: Activity,
              forceToShow: Boolean,
              callback: ConsentDialogDismissCallback?,
      ): Boolean {
              // When the user is not subject to GDPR, no dialog is shown and no show event is
              // tracked.
              if (!hasConsent()) {
                      return false
              }

              val willShow: Boolean
              if (forceToShow) {
                      ConsentManager.getInstance(activity).launchConsent(activity) {
                              callback?.onDismiss()
                              trackDialogDismissed(activity)
                      }
                      // A forced launch reports true without checking the consent state.
                      willShow = true
              } else {
                      // An unforced dialog is shown only when ConsentManager reports consent as
                      // unset.
                      willShow = ConsentManager.getInstance(activity).isConsentUnset
                      if (willShow) {
                              ConsentManager.getInstance(activity).launchSecondaryConsent(activity) {
                                      callback?.onDismiss()
                                      trackDialogDismissed(activity)
                              }
                      }
              }

              trackShowDialog(activity, forceToShow, willShow)
              return willShow
      }


      fun trackSubjectToGdpr(context: Context, subjectToGdpr: Boolean) {
              eventBundle.putBoolean("subject_to_gdpr", subjectToGdpr)
              AnalyticsLogger.logToAllTrackers(context, "consent_init_finish", eventBundle)
      }

      private fun trackShowDialog(context: Context, forceToShow: Boolean, willShow: Boolean) {
              eventBundle.putBoolean("force_to_show", forceToShow)
              eventBundle.putBoolean("will_show", willShow)
              AnalyticsLogger.logToAllTrackers(context, "consent_show_dialog", eventBundle)
      }
}
