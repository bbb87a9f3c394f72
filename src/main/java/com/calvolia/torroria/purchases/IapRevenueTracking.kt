/*
 * Tracks in-app purchase revenue by adding each valid cost to a persisted lifetime total stored
 * under "iap_revenue". Each counted one-time purchase logs a Facebook event. The purchase then
 * goes through two ThresholdCalculators that share that total, one sending MMP events and one
 * sending Facebook events. Subscriptions raise the total but log no events and run no threshold
 * check. When importFirebaseConfig is set, setConfiguration can replace either threshold list from
 * remote config. Every event sent is also recorded in eventHistory.
 */
package com.calvolia.torroria.purchases

import android.content.SharedPreferences

import com.calvolia.torroria.TorroRiaConfig
import com.calvolia.torroria.AttributionService
import com.calvolia.torroria.EventHistory
import com.calvolia.torroria.LifetimeRevenue
import com.calvolia.torroria.ThresholdCalculator
import com.calvolia.torroria.ThresholdCalculatorConfiguration
import com.calvolia.torroria.dispatchers.FacebookService

internal class IapRevenueTracking(
    configNode: TorroRiaConfig,
    private val facebookService: FacebookService?,
    private val attributionService: AttributionService?,
    private val sharedPreferences: SharedPreferences
) {

    private val eventHistory = EventHistory("IapRevenueTracking")
    private val lifetimeRevenue = LifetimeRevenue(sharedPreferences, "iap_revenue")

    private val mmpThresholdCalculator =
        ThresholdCalculator(lifetimeRevenue, configNode.mmpIapRevenueThresholds)
    private val facebookThresholdCalculator =
        ThresholdCalculator(lifetimeRevenue, configNode.facebookIapRevenueThresholds)

    private val mmpThresholdListKey = "IAP_REVENUE_MMP_THRESHOLD_LIST"
    private val fbThresholdListKey = "IAP_REVENUE_FB_THRESHOLD_LIST"

    fun setConfiguration(configNode: TorroRiaConfig, remoteConfig: Map<String, String>?) {
        // When the import flag is off, both calculators keep the threshold lists from the
        // constructor's configNode.
        if (!configNode.importFirebaseConfig) {
            return
        }
        readThresholdList(facebookThresholdCalculator, fbThresholdListKey, remoteConfig)
        readThresholdList(mmpThresholdCalculator, mmpThresholdListKey, remoteConfig)
    }

    fun trackPurchase(purchase: Purchase) {
        // Restored purchases are ignored entirely, so they neither add revenue nor send any event.
        if (purchase.restored) {
            return
        }
        if (purchase.state != PurchaseState.Succeeded) {
            return
        }
        // Subscriptions are left to trackSubscription, so the same purchase is never counted by
        // both methods.
        if (purchase.productType == ProductType.Subscription) {
            return
        }
        // An unparsable baseCost such as an empty string ends tracking, so no revenue is added and
        // no event is sent; "4.99" adds 4.99.
        val cost = purchase.baseCost.toDoubleOrNull() ?: return
        // The total is raised before the threshold checks run, so a threshold crossed by this
        // purchase is detected now.
        lifetimeRevenue.increase(cost)

        val fbEvent = "custom_iap_fb_sdk"
        facebookService?.logEvent(fbEvent)
        eventHistory.addToHistory(fbEvent)

        mmpThresholdCalculator.calculateThreshold { threshold ->
            val mmpEvent = "iap_revenue_over_${threshold}_mmp"
            attributionService?.sendEvent(mmpEvent)

            eventHistory.addToHistory(mmpEvent)
        }
        facebookThresholdCalculator.calculateThreshold { threshold ->
            val fbEvent = "iap_revenue_over_${threshold.toString().replace('.', '_')}_fb"
            facebookService?.logEvent(fbEvent)

            eventHistory.addToHistory(fbEvent)
        }
    }

    fun trackSubscription(purchase: Purchase) {

        if (purchase.state != PurchaseState.Succeeded) {
            return
        }
        if (purchase.productType != ProductType.Subscription) {
            return
        }
        val cost = purchase.baseCost.toDoubleOrNull() ?: return
        lifetimeRevenue.increase(cost)

        eventHistory.addToHistory("Subscription purchased: ${purchase.productId}, cost: $cost")
    }

    /**
     * Logs the same Facebook event as trackPurchase but leaves lifetime revenue and both
     * thresholds unchanged.
     */
    fun trackCustomPurchase(
        revenue: Double,
        currency: String,
        contentId: String
    ) {
        val fbEvent = "custom_iap_fb_sdk"
        facebookService?.logEvent(fbEvent)
        eventHistory.addToHistory(fbEvent)
    }

    fun getHistory(): EventHistory {
        return eventHistory
    }

    fun logRevenue() {
        eventHistory.addToHistory("Current iap revenue: ${lifetimeRevenue.getRevenue()}")
    }

    private fun readThresholdList(
        thresholdCalculator: ThresholdCalculator,
        thresholdListKey: String,
        config: Map<String, String>?
    ) {
        // When the map is null or lacks the key, the calculator keeps its current configuration.
        if (config == null) {
            return
        }
        if (!config.containsKey(thresholdListKey)) {
            return
        }
        val thresholds = mutableListOf<Double>()
        // 0.0 is always the first entry. Only positive numbers are added after it, in input order,
        // with duplicates kept, so "5, x, -1, 20" becomes [0.0, 5.0, 20.0].
        thresholds.add(0.0)
        val thresholdList = config[thresholdListKey] ?: return
        thresholdList.split(",")
            .map { it.trim() }
            .forEach {
                val threshold = it.toDoubleOrNull()
                if (threshold != null && threshold > 0.0) {
                    thresholds.add(threshold)
                }
            }
        thresholdCalculator.updateConfiguration(
            ThresholdCalculatorConfiguration(
                thresholds,
                eventsEnabled = true
            )
        )
    }

}
