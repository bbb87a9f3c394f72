/*
 * Tracks ad impressions by adding each impression's revenue to a lifetime total built on the given
 * SharedPreferences, reporting it to the attribution service, and checking three threshold
 * calculators that share that total. setConfiguration loads comma-separated filter lists from a
 * config map and can enable MMP threshold events. trackAdImpression increases the total before any
 * calculator runs, so each check sees the updated sum. Only the MMP calculator's callback sends a
 * named event, while every reached threshold is recorded in the event history.
 */
package com.calvolia.torroria

import android.content.SharedPreferences
import android.util.Log

class AdImpressionTracking (
    configNode: TorroRiaConfig,
    private val attributionService: AttributionService,
    private val sharedPreferences: SharedPreferences,
    private val debug: Boolean = false) {

    private val eventHistory = EventHistory("AdImpressionTracking")
    private val lifetimeRevenue = LifetimeRevenue(sharedPreferences, "ad_impression_tracking")
    private val firebaseThresholdCalculator = ThresholdCalculator(lifetimeRevenue, configNode.firebaseAdRevenueThresholds)
    private val mmpThresholdCalculator = ThresholdCalculator(lifetimeRevenue, configNode.mmpAdRevenueThresholds)
    private val facebookThresholdCalculator = ThresholdCalculator(lifetimeRevenue, configNode.facebookAdRevenueThresholds)
    private val facebookWhitelist: HashSet<String> = HashSet()
    private val facebookBlacklist: HashSet<String> = HashSet()
    private val mmpWhitelist: HashSet<String> = HashSet()
    private val mmpBlacklist: HashSet<String> = HashSet()

    internal fun setConfiguration (configNode: TorroRiaConfig, config: Map<String, String>) {
        // Without importFirebaseConfig, the lists and flags keep their current contents, and
        // nothing here is reset.
        if (!configNode.importFirebaseConfig) return

        readWhitelist(facebookWhitelist, "FB_REVENUE_WHITELIST", config)
        readWhitelist(facebookBlacklist, "FB_REVENUE_BLACKLIST", config)
        readWhitelist(mmpWhitelist, "AF_REVENUE_WHITELIST", config)
        readWhitelist(mmpBlacklist, "AF_REVENUE_BLACKLIST", config)
        prepareDynamicAdRevenue(config)

        // The comparison ignores case, so "true" or "True" enables events; any other value or a
        // missing key leaves the flag as it was, since it is never set back to false here.
        if (config["AF_TRACKING_IMPRESSION"]?.uppercase() == "TRUE") {
            mmpThresholdCalculator.eventsEnabled = true
        }
    }

    fun trackAdImpression (info: AdImpressionInfo) {
        // The total is increased first so the calculators below see revenue that includes this
        // impression.
        lifetimeRevenue.increase(info.revenue)
        val dict = mapOf("ad_unit" to info.adFormat)
        eventHistory.addToHistory("Ad impression: format=${info.adFormat}, revenue=${info.revenue} USD")

        attributionService.logAdRevenue(info.adNetwork, matchMediation(info.mediation), info.revenue, "USD", dict)
        firebaseThresholdCalculator.calculateThreshold {
            eventHistory.addToHistory("Firebase ad revenue threshold reached: $it")
        }

        mmpThresholdCalculator.calculateThreshold {
            // A threshold of 0.5 gives the event name ad_revenue_over_0_5, since dots become
            // underscores.
            val eventName = "ad_revenue_over_${it.toString().replace('.', '_')}"
            if (debug) Log.d("TorroRia", "Event: $eventName")
            attributionService.sendEvent(eventName)
            eventHistory.addToHistory("MMP ad revenue threshold reached: $it")
        }

        facebookThresholdCalculator.calculateThreshold {
            eventHistory.addToHistory("FB ad revenue threshold reached: $it")
        }
    }

    fun getHistory(): EventHistory {
        return eventHistory
    }

    fun logAdRevenue () {
        eventHistory.addToHistory("Current ad revenue: ${lifetimeRevenue.getRevenue()}")
    }

    /**
     * Empties the set, then adds each comma-separated, trimmed, non-empty entry, so " a, ,b"
     * yields {a, b}; a missing key leaves the set empty.
     */
    private fun readWhitelist (whitelist: MutableSet<String>?, whitelistKey: String, config: Map<String, String>) {
        whitelist?.clear()
        val whitelistStr = config[whitelistKey]
        whitelistStr?.split(",")
            ?.map { it.trim() }
            ?.filter { it.isNotEmpty() }
            ?.forEach { whitelist?.add(it) }
    }

    private fun prepareDynamicAdRevenue(config: Map<String, String>?) {
        if (config == null) return

        val adRevenueDynamicFB = config["AD_REVENUE_DYNAMIC_FB"]?.uppercase() == "TRUE"
        val adRevenueDynamicMMP = config["AD_REVENUE_DYNAMIC_MMP"]?.uppercase() == "TRUE"
        if (!adRevenueDynamicFB && !adRevenueDynamicMMP) return

        val adRevenueDynamicThreshold = config["AD_REVENUE_DYNAMIC_THRESHOLD"]?.toDoubleOrNull()

        val initialTotalAdRevenue = lifetimeRevenue.getRevenue()
    }

    fun matchMediation(mediation: String): AdRevenueMediation {
        // Matching is exact and case-sensitive, so any other string, including "levelplay", maps
        // to Custom.
        return when (mediation) {
            "LevelPlay" -> AdRevenueMediation.UnityLevelPlay
            "ALMAX" -> AdRevenueMediation.AppLovinMax
            else -> AdRevenueMediation.Custom
        }
    }
}
