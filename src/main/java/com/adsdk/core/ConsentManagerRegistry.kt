/*
 * Holds the process-wide consent manager chosen by init and forwards consent queries and dialog
 * requests to it. Until init sets consentManager, isSubjectToGdpr and showConsentDialog return
 * false and notifyContextReady does nothing.
 */
package com.adsdk.core

import android.app.Activity
import android.content.Context
import com.adsdk.android.ads.gdpr.ConsentCheckResultListener
import com.adsdk.android.ads.gdpr.ConsentDialogDismissCallback
import com.adsdk.android.ads.gdpr.GDPRTool
import com.adsdk.android.ads.gdpr.GdprToolProvider

object ConsentManagerRegistry {

	var configKey: String? = null

	var consentManager: ConsentApi? = null

	fun isSubjectToGdpr(): Boolean {
		// Delegates to the manager's hasConsent, so the result depends on which manager init
		// chose.
		return consentManager?.hasConsent() ?: false
	}

	fun init(activity: Activity,
			 defaultGDPRTool: GDPRTool,
			 configKey: String?,
			 listener: ConsentCheckResultListener?) {

		GdprToolProvider.initialize(activity)
		this.configKey = configKey

		// A tool reported by GdprToolProvider takes precedence; defaultGDPRTool is used only when
		// it returns null.
		val tool: GDPRTool = GdprToolProvider.getTool() ?: defaultGDPRTool
		AdLog.logVerbose("Init consent manger with:" + tool.name)

		// The when is used as a value without an else, so each GDPRTool value needs a branch here.
		// Calling init again replaces the earlier manager.
		consentManager = when (tool) {
			GDPRTool.MAX -> MaxConsentManager()
			GDPRTool.GOOGLE_UMP -> GoogleConsentManager()
		}

		consentManager?.requestConsent(activity, listener)
	}

	/**
	 * Passes the context on to the current consent manager.
	 */
	fun notifyContextReady(context: Context) {
		consentManager?.initConsent(context)
	}

	/**
	 * Show consent dialog.
	 * @return True if show dialog, otherwise false.
	 */
	fun showConsentDialog(activity: Activity, forceToShow: Boolean, callback: ConsentDialogDismissCallback?): Boolean {
		return consentManager?.showConsentDialog(activity, forceToShow, callback) ?: false
	}

}
