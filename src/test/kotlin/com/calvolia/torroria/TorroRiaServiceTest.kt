/*
 * Checks TorroRiaService both through the Cordova plugin and directly, reading from logcat what
 * reached AppsFlyer, Firebase and Facebook, and reading the service's event histories. The
 * CordovaHost field is built for each test, so the Facebook setup runs even when a test makes its
 * own services. Services from the service helper share the test application's preferences, where
 * revenue totals are kept, so a second service goes on from the first.
 */
package com.calvolia.torroria

import android.os.Bundle
import com.calvolia.torroria.TorroRiaService.EventHistoryType
import com.torroria.cordova.CordovaHost
import com.torroria.cordova.TorroRiaPlugin.PurchaseImpl
import com.torroria.cordova.appsFlyerCalls
import com.torroria.cordova.facebookEvents
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** The jobs that the ad SDKs start, the Kotlin API, and the revenue rules beneath them. */
@RunWith(RobolectricTestRunner::class)
class TorroRiaServiceTest {
    private val host = CordovaHost()

    /**
     * The default config imports remote config, sends mediation clicks to Facebook and the MMP,
     * and sends no cross-promotion clicks.
     */
    private fun service(config: TorroRiaConfig = TorroRiaConfig(true, true, true, false, false)) =
        TorroRiaService(config).also { it.init(host.application, false) }

    private fun thresholds(vararg values: Double) = ThresholdCalculatorConfiguration(values.toMutableList())

    /**
     * Only revenue varies: Custom mediation, placement end, network Unity, format INTER and an
     * empty ad unit.
     */
    private fun impression(revenue: Double) = CustomAdImpressionInfo(AdRevenueMediation.Custom, "end", revenue, "Unity", "INTER", "")

    @Test
    fun maxRevenueMessageIsTrackedAsAppLovinMax() {
        host.execute("init", JSONArray())
        host.publishMaxRevenue(Bundle().apply {
            putDouble("revenue", 0.015)
            putString("network_name", "AppLovin")
            putString("ad_format", "BANNER")
        })
        // The bundle maps across: network_name becomes the monetization network, ad_format the
        // ad_unit parameter, and revenue 0.015 is sent in USD.
        assertTrue(appsFlyerCalls().contains(
            "logAdRevenue: AFAdRevenueData(monetizationNetwork=AppLovin, mediationNetwork=APPLOVIN_MAX, currencyIso4217Code=USD, revenue=0.015), parameters: {ad_unit=BANNER}"))
        assertEquals(listOf("Ad impression: format=BANNER, revenue=0.015 USD"),
            host.service!!.getEventHistory(EventHistoryType.IMPRESSIONS).history)
    }

    @Test
    fun levelPlayImpressionIsTrackedAsIronSource() {
        host.execute("init", JSONArray())
        // The LevelPlay SDK logs each listener that it is given.
        assertTrue(ShadowLog.getLogs().any { "${it.tag}: ${it.msg}".contains("addImpressionDataListener - adding listener: LevelPlayConnector") })
        host.levelPlayImpression(JSONObject("""{"revenue": 0.01, "adNetwork": "ironSource", "adFormat": "rewarded"}"""))
        // The whole list is compared, so this impression reached AppsFlyer once, as IRONSOURCE,
        // and sent nothing else there.
        assertEquals(listOf(
            "logAdRevenue: AFAdRevenueData(monetizationNetwork=ironSource, mediationNetwork=IRONSOURCE, currencyIso4217Code=USD, revenue=0.01), parameters: {ad_unit=rewarded}",
        ), appsFlyerCalls())
    }

    @Test
    fun eachHistoryTypeIsItsTrackersHistory() {
        val service = service()
        service.trackAdFill("banner")
        service.trackCustomPurchase(1.0, "USD", "gems")
        service.trackCustomAdImpression(impression(0.1))
        // Each tracker writes to its own history; init writes the no_tablet entry before the ad
        // fill.
        assertEquals(listOf("firebase: no_tablet", "Ad fill: type=banner"), service.getEventHistory(EventHistoryType.ANALYTICS).history)
        assertEquals(listOf("custom_iap_fb_sdk"), service.getEventHistory(EventHistoryType.REVENUE).history)
        assertEquals(listOf("Ad impression: format=INTER, revenue=0.1 USD"), service.getEventHistory(EventHistoryType.IMPRESSIONS).history)
    }

    @Test
    fun initializedSuccessTurnsTrueOnInit() {
        val service = TorroRiaService(TorroRiaConfig(true, true, true, false, false))
        assertFalse(service.initializedSuccess.value)
        service.init(host.application, false)
        assertTrue(service.initializedSuccess.value)
    }

    @Test
    fun thresholdsFireOnceInOrderAcrossRestarts() {
        // "logEvent: ad_revenue_over_1_0, values: null" becomes "ad_revenue_over_1_0".
        fun events() = appsFlyerCalls().filter { it.startsWith("logEvent") }.map { it.removePrefix("logEvent: ").substringBefore(",") }
        // Thresholds are listed as 5, 1, 2, yet fire in ascending order.
        fun config() = TorroRiaConfig(true, true, true, false, false, mmpAdRevenueThresholds = thresholds(5.0, 1.0, 2.0))
        val first = service(config())
        // A total of 2.5 crosses 1 and 2, firing both; the next 0.5 makes 3.0 and crosses nothing
        // new.
        first.trackCustomAdImpression(impression(2.5))
        first.trackCustomAdImpression(impression(0.5))
        assertEquals(listOf("ad_revenue_over_1_0", "ad_revenue_over_2_0"), events())

        // A new service on the same preferences goes on from the stored total.
        val restarted = service(config())
        // The stored 3.0 rises to 4.0, crossing nothing, then to 6.0, which fires only the 5
        // threshold; 1 and 2 are not sent again.
        restarted.trackCustomAdImpression(impression(1.0))
        restarted.trackCustomAdImpression(impression(2.0))
        restarted.logAdRevenue()
        // appsFlyerCalls spans the whole test, so the first service's two events lead the list.
        assertEquals(listOf("ad_revenue_over_1_0", "ad_revenue_over_2_0", "ad_revenue_over_5_0"), events())
        assertEquals("Current ad revenue: 6.0", restarted.getEventHistory(EventHistoryType.IMPRESSIONS).history.last())
    }

    @Test
    fun remoteThresholdListsReplaceOnlyWhatTheyName() {
        val service = service(TorroRiaConfig(true, true, true, false, false, facebookIapRevenueThresholds = thresholds(2.0)))
        // Of "abc, -1, 0, 3" only 3 survives, and the Facebook IAP list, not named here, keeps its
        // local 2.0.
        service.setConfiguration(mapOf("IAP_REVENUE_MMP_THRESHOLD_LIST" to "abc, -1, 0, 3"))
        service.trackPurchase(PurchaseImpl("3", false, "Succeeded", "Consumable", "p"))
        // A cost of 3 reaches the MMP threshold of 3 exactly and fires it, so reaching a threshold
        // counts as crossing it.
        assertEquals(listOf("logEvent: iap_revenue_over_3.0_mmp, values: null"), appsFlyerCalls())
        assertEquals(listOf("custom_iap_fb_sdk", "iap_revenue_over_2_0_fb"), facebookEvents())
    }

    @Test
    fun remoteConfigIsIgnoredWhenImportIsOff() {
        val service = service(TorroRiaConfig(false, true, true, false, false))
        // With import off the whole map is ignored: no MMP threshold, cross-promotion clicks stay
        // off for Facebook and mediation clicks stay on.
        service.setConfiguration(mapOf("IAP_REVENUE_MMP_THRESHOLD_LIST" to "1", "CP_CLICK_FB" to "true", "MEDIATION_CLICK_FB" to "false"))
        service.trackPurchase(PurchaseImpl("2", false, "Succeeded", "Consumable", "p"))
        service.trackAdClick(true)
        service.trackAdClick(false)
        // No IAP threshold fires with this config's default lists.
        assertEquals(listOf("custom_iap_fb_sdk", "mediation_click"), facebookEvents())
        assertEquals(listOf("logEvent: mediation_click, values: null"), appsFlyerCalls())
    }

    @Test
    fun purchasesThatDoNotCountAreSkipped() {
        val service = service()
        // Restored, failed and subscription purchases are skipped, and so is "1,99", whose comma
        // decimal does not parse, so the total stays 0.0.
        service.trackPurchase(PurchaseImpl("1", true, "Succeeded", "Consumable", "restored"))
        service.trackPurchase(PurchaseImpl("1", false, "Failed", "Consumable", "failed"))
        service.trackPurchase(PurchaseImpl("1", false, "Succeeded", "Subscription", "subscription"))
        service.trackPurchase(PurchaseImpl("1,99", false, "Succeeded", "NonConsumable", "unparsable"))
        service.logIAPRevenue()
        assertEquals(listOf("Current iap revenue: 0.0"), service.getEventHistory(EventHistoryType.REVENUE).history)
        assertEquals(emptyList<String>(), facebookEvents())
    }
}
