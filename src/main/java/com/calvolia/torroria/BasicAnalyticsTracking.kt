/*
 * Forwards ad, click and install-attribution data to whichever Firebase, Facebook and attribution
 * services were supplied, and records a text line in an EventHistory as calls arrive. The
 * constructor copies the four click flags from the config node and logs "no_tablet" for smaller
 * screens. It then runs setConfiguration, which writes remote overrides back into the node before
 * refreshing the flags. trackAdClick is the only method that reads those flags; the other track
 * methods log to Firebase unconditionally.
 */
package com.calvolia.torroria

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import com.calvolia.torroria.dispatchers.FacebookService
import com.calvolia.torroria.dispatchers.FirebaseService

/**
 * Sends analytics to whichever of the Firebase, Facebook and attribution services are non-null.
 * The four click flags are copied from the config node at construction and after each remote
 * configuration.
 */
internal class BasicAnalyticsTracking(
	configNode: TorroRiaConfig,
	private val context: Context,
	private val facebookService: FacebookService?,
	private val firebaseService: FirebaseService?,
	private val attributionService: AttributionService?,
	private val sharedPreferences: SharedPreferences,
	private val debug: Boolean = false,
) {

	/**
	 * Collects readable lines for received data and forwarded events, exposed through getHistory.
	 */
	private val eventHistory = EventHistory("BasicAnalyticsTracking")

	/**
	 * Each flag gates one service and click kind in trackAdClick: Facebook or attribution service,
	 * mediation or cross-promotion.
	 */
	private var facebookMediationClickedEvents: Boolean
	private var mmpMediationClickedEvents: Boolean
	private var facebookCrossPromotionClickedEvents: Boolean
	private var mmpCrossPromotionClickedEvents: Boolean

	init {
		this.facebookMediationClickedEvents = configNode.facebookMediationClickedEvents
		this.mmpMediationClickedEvents = configNode.mmpMediationClickedEvents
		this.facebookCrossPromotionClickedEvents = configNode.facebookCrossPromotionClickedEvents
		this.mmpCrossPromotionClickedEvents = configNode.mmpCrossPromotionClickedEvents

		// Phones and other screens below the "large" size class log the event; tablets log nothing
		// here.
		if (!this.isTablet()) {
			this.firebaseService?.logEvent("no_tablet")
			this.eventHistory.addToHistory("firebase: no_tablet")
		}
		// With a null remote config this call returns before changing anything, so the flags stay
		// as copied above.
		this.setConfiguration(configNode, null)
	}

	// Remote config values, when present, override the click-event flags stored in the config node
	internal fun setConfiguration(configNode: TorroRiaConfig, remoteConfig: Map<String, String>?) {
		// The node's current values are captured first, so a key missing from remoteConfig keeps
		// the value the node already had.
		val defaultFacebookMediationClickedEvents = configNode.facebookMediationClickedEvents
		val defaultMmpMediationClickedEvents = configNode.mmpMediationClickedEvents
		val defaultFacebookCrossPromotionClickedEvents =
			configNode.facebookCrossPromotionClickedEvents
		val defaultMmpCrossPromotionClickedEvents = configNode.mmpCrossPromotionClickedEvents

		// Either early return leaves both the node and this instance's flags untouched.
		if (!configNode.importFirebaseConfig) {
			return
		}

		if (remoteConfig == null) {
			return
		}

		// Only a case-insensitive "true" gives true, so "TRUE" or "true" enables the flag, while
		// any other present value such as "1" disables it.
		configNode.facebookMediationClickedEvents =
			remoteConfig["MEDIATION_CLICK_FB"]?.equals("TRUE", ignoreCase = true) ?: defaultFacebookMediationClickedEvents

		configNode.mmpMediationClickedEvents =
			remoteConfig["MEDIATION_CLICK_MMP"]?.equals("TRUE", ignoreCase = true) ?: defaultMmpMediationClickedEvents

		configNode.facebookCrossPromotionClickedEvents =
			remoteConfig["CP_CLICK_FB"]?.equals("TRUE", ignoreCase = true) ?: defaultFacebookCrossPromotionClickedEvents

		configNode.mmpCrossPromotionClickedEvents =
			remoteConfig["CP_CLICK_MMP"]?.equals("TRUE", ignoreCase = true) ?: defaultMmpCrossPromotionClickedEvents

		// The node is updated first and then copied here, so the node and this instance hold the
		// same flags.
		this.facebookMediationClickedEvents = configNode.facebookMediationClickedEvents
		this.mmpMediationClickedEvents = configNode.mmpMediationClickedEvents
		this.facebookCrossPromotionClickedEvents = configNode.facebookCrossPromotionClickedEvents
		this.mmpCrossPromotionClickedEvents = configNode.mmpCrossPromotionClickedEvents
	}

	fun conversionDataReceived(conversionData: Map<String, Any>) {
		try {
			this.eventHistory.addToHistory("Conversion data received: $conversionData")
			// A missing or null af_status counts as organic; "Non-organic" with a media_source
			// stores that source; any other status leaves ad_network unchanged.
			if (!conversionData.containsKey("af_status") || conversionData["af_status"] == null) {
				this.firebaseService?.setUserProperty("ad_network", "organic")
			} else if ((conversionData["af_status"] == "Non-organic") && (conversionData.containsKey("media_source") && conversionData["media_source"] != null)) {
				this.firebaseService?.setUserProperty(
					"ad_network",
					conversionData["media_source"].toString(),
				)
			}

			if (conversionData.containsKey("campaign")) {
				this.firebaseService?.setUserProperty("campaign", conversionData["campaign"].toString())
			}

			if (conversionData.containsKey("af_ad")) {
				this.firebaseService?.setUserProperty("af_ad", conversionData["af_ad"].toString())
			}
		} catch (e: Exception) {
			if (this.debug) {
				Log.d("TorroRia", e.toString())
			}
		}
	}

	fun conversionDataFail(error: String) {
		this.eventHistory.addToHistory("Conversion data failed: $error")
		if (this.debug) {
			Log.w("TorroRia", "${BasicAnalyticsTracking::class} :: conversionDataFail Fail to received conversion data with error => $error")
		}
		// "unknown" keeps failed lookups apart from the "organic" value set on success.
		this.firebaseService?.setUserProperty("ad_network", "unknown")
	}

	fun trackAdDisplay(adType: String, placement: String) {
		this.firebaseService?.logEvent("ad", Bundle().also { bundle ->
			bundle.putString("ad_type", adType)
			bundle.putString("ad_location", placement)
		})

		// Rewarded ads also log a separate "ad_video" event that carries only the placement.
		if (adType == "rewarded") {
			this.firebaseService?.logEvent("ad_video", Bundle().also { bundle ->
				bundle.putString("ad_location", placement)
			})
		}

		this.eventHistory.addToHistory("Ad displayed: type=$adType, placement=$placement")
	}

	fun trackAdFill(adType: String) {
		this.firebaseService?.logEvent("ad_fill", Bundle().also { bundle ->
			bundle.putString("ad_type", adType)
		})
		this.eventHistory.addToHistory("Ad fill: type=$adType")
	}

	/**
	 * Each service is checked separately, so one click can reach Facebook, the attribution
	 * service, both or neither.
	 */
	fun trackAdClick(isCrossPromotion: Boolean) {
		if (isCrossPromotion) {
			if (this.facebookCrossPromotionClickedEvents) {
				this.facebookService?.logEvent("cp_click")
				this.eventHistory.addToHistory("FB cp_click")
			}

			if (this.mmpCrossPromotionClickedEvents) {
				this.attributionService?.sendEvent("cp_click")
				this.eventHistory.addToHistory("MMP cp_click")
			}
		} else {
			if (this.facebookMediationClickedEvents) {
				this.facebookService?.logEvent("mediation_click")
				this.eventHistory.addToHistory("FB mediation_click")
			}

			if (this.mmpMediationClickedEvents) {
				this.attributionService?.sendEvent("mediation_click")
				this.eventHistory.addToHistory("MMP mediation_click")
			}
		}
	}

	fun trackAdFail(adType: String, placement: String) {
		this.firebaseService?.logEvent("ad_fail", Bundle().also { bundle ->
			bundle.putString("ad_type", adType)
			bundle.putString("ad_location", placement)
		})
		this.eventHistory.addToHistory("Ad fail: type=$adType, placement=$placement")
	}

	fun getHistory(): EventHistory {
		return this.eventHistory
	}

	private fun isTablet(): Boolean {
		// Masking keeps only the size bits, so both large and xlarge screens count as tablets.
		return (context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE
	}
}
