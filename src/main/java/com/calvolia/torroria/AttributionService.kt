/*
 * Forwards ad revenue and named events to the AppsFlyer SDK singleton, writing a debug log line
 * under the shared TorroRia tag when debug is on. init must run before sendEvent, because that
 * call reads the stored context.
 */
package com.calvolia.torroria

import android.content.Context
import android.util.Log

import com.appsflyer.AFAdRevenueData
import com.appsflyer.AppsFlyerLib
import com.appsflyer.MediationNetwork

class AttributionService(private val debug: Boolean = false) {
    private lateinit var context: Context

    fun init(context: Context) {
        this.context = context
    }

    fun logAdRevenue(adNetwork: String, adRevenueMediation: AdRevenueMediation, revenue: Double, revenueCurrency: String, revenueParameters: Map<String, String>) {
        val adRevenueData = AFAdRevenueData(
            adNetwork,
            matchMediation(adRevenueMediation),
            revenueCurrency,
            revenue
        )
        if (debug) Log.d(TorroRiaService.logTag, "AppsFlyer :: logAdRevenue")
        AppsFlyerLib.getInstance().logAdRevenue(adRevenueData, revenueParameters)
    }

    fun sendEvent(eventName: String) {
        if (debug) Log.d(TorroRiaService.logTag, "AppsFlyer :: logEvent :: $eventName")
        // The event is sent with a null value map, so only the event name reaches AppsFlyer.
        AppsFlyerLib.getInstance().logEvent(context, eventName, null)
    }

    /**
     * The when has no else branch, so every new AdRevenueMediation case needs a mapping here.
     * LevelPlay revenue is reported under AppsFlyer's IRONSOURCE network.
     */
    private fun matchMediation(adRevenueMediation: AdRevenueMediation): MediationNetwork {
        return when (adRevenueMediation) {
            AdRevenueMediation.UnityLevelPlay -> MediationNetwork.IRONSOURCE
            AdRevenueMediation.AppLovinMax -> MediationNetwork.APPLOVIN_MAX
            AdRevenueMediation.Direct -> MediationNetwork.DIRECT_MONETIZATION_NETWORK
            AdRevenueMediation.Custom -> MediationNetwork.CUSTOM_MEDIATION
        }
    }
}
