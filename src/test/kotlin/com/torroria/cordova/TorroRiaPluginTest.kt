/*
 * Runs TorroRiaPlugin's actions through CordovaHost.execute with JSON argument strings, as a web
 * view would pass them, then checks each result's status and what reached Firebase, AppsFlyer and
 * Facebook through logcat. The helpers run a handled action, assert an OK status, read a history
 * of the service and build a one-purchase argument array. Almost every test runs init first, since
 * actions before it end in an error result.
 */
package com.torroria.cordova

import com.calvolia.torroria.TorroRiaService.EventHistoryType
import org.apache.cordova.PluginResult
import org.json.JSONArray
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The plugin's actions, run as the Cordova host runs them. */
@RunWith(RobolectricTestRunner::class)
class TorroRiaPluginTest {
    private val host = CordovaHost()

    /**
     * The !! fails the test with a NullPointerException when execute returns false.
     */
    private fun run(action: String, args: String = "[]"): PluginResult = host.execute(action, JSONArray(args))!!

    private fun ok(action: String, args: String = "[]") =
        assertEquals(PluginResult.Status.OK.ordinal, run(action, args).status)

    private fun history(type: EventHistoryType) = host.service!!.getEventHistory(type).history

    private fun purchase(cost: String, type: String = "Consumable", state: String = "Succeeded", restored: Boolean = false) =
        """[{"baseCost": "$cost", "restored": $restored, "state": "$state", "productType": "$type", "productId": "p"}]"""

    @Test
    fun initBuildsTheServiceOnce() {
        ok("init")
        val service = host.service
        assertNotNull(service)
        // A second init keeps the same service, and no_tablet is logged to Firebase only once.
        ok("init")
        assertSame(service, host.service)
        assertEquals(listOf("logEvent: no_tablet, params: null"), firebaseCalls())
    }

    @Test
    fun remoteClickFlagsDecideWhichClicksAreSent() {
        ok("init")
        // "tRuE" is read as true, so the flags ignore case, and "false" turns Facebook mediation
        // clicks off.
        ok("setConfiguration", """[{"CP_CLICK_FB": "tRuE", "MEDIATION_CLICK_FB": "false"}]""")
        // A cross-promotion click now reaches Facebook only, and the mediation click reaches
        // AppsFlyer only.
        ok("trackAdClick", "[true]")
        ok("trackAdClick", "[false]")
        assertEquals(listOf("cp_click"), facebookEvents())
        assertEquals(listOf("logEvent: mediation_click, values: null"), appsFlyerCalls())

        // An absent key keeps the value that the last configuration set.
        ok("setConfiguration", """[{"MEDIATION_CLICK_MMP": "no"}]""")
        ok("trackAdClick", "[true]")
        ok("trackAdClick", "[false]")
        assertEquals(listOf("cp_click", "cp_click"), facebookEvents())
        assertEquals(1, appsFlyerCalls().size)
    }

    @Test
    fun adClicksByDefaultSendMediationClicksOnly() {
        ok("init")
        ok("trackAdClick", "[false]")
        // The string "true" also counts as a cross-promotion click, which sends nothing while both
        // cross-promotion flags are off by default.
        ok("trackAdClick", "[\"true\"]")
        assertEquals(listOf("mediation_click"), facebookEvents())
        assertEquals(listOf("logEvent: mediation_click, values: null"), appsFlyerCalls())
    }

    @Test
    fun adImpressionsReachAppsFlyerAsCustomMediation() {
        ok("init")
        // Without adFormat the format is UNKNOWN, and revenue may also come as the string "0.5".
        ok("trackAdImpression", """[{"placement": "end", "revenue": 0.25, "adNetwork": "Unity"}]""")
        ok("trackCustomAdImpression", """[{"placement": "end", "revenue": "0.5", "adNetwork": "Vungle", "adFormat": "BANNER"}]""")
        assertEquals(listOf(
            "logAdRevenue: AFAdRevenueData(monetizationNetwork=Unity, mediationNetwork=CUSTOM_MEDIATION, currencyIso4217Code=USD, revenue=0.25), parameters: {ad_unit=UNKNOWN}",
            "logAdRevenue: AFAdRevenueData(monetizationNetwork=Vungle, mediationNetwork=CUSTOM_MEDIATION, currencyIso4217Code=USD, revenue=0.5), parameters: {ad_unit=BANNER}",
        ), appsFlyerCalls())
        assertEquals(listOf("Ad impression: format=UNKNOWN, revenue=0.25 USD", "Ad impression: format=BANNER, revenue=0.5 USD"),
            history(EventHistoryType.IMPRESSIONS))
    }

    @Test
    fun adDisplayLogsAdAndForRewardedAdVideo() {
        ok("init")
        ok("trackAdDisplay", """["rewarded", "shop"]""")
        // Only the lowercase rewarded adds an ad_video event; "Rewarded" logs the ad event alone.
        ok("trackAdDisplay", """["Rewarded", "menu"]""")
        assertEquals(listOf(
            "logEvent: no_tablet, params: null",
            "logEvent: ad, params: Bundle[{ad_type=rewarded, ad_location=shop}]",
            "logEvent: ad_video, params: Bundle[{ad_location=shop}]",
            "logEvent: ad, params: Bundle[{ad_type=Rewarded, ad_location=menu}]",
        ), firebaseCalls())
    }

    @Test
    fun adFillLogsAdFill() {
        ok("init")
        ok("trackAdFill", """["banner"]""")
        assertEquals("logEvent: ad_fill, params: Bundle[{ad_type=banner}]", firebaseCalls().last())
    }

    @Test
    fun adFailLogsAdFail() {
        ok("init")
        ok("trackAdFail", """["interstitial", "start"]""")
        assertEquals("logEvent: ad_fail, params: Bundle[{ad_type=interstitial, ad_location=start}]", firebaseCalls().last())
    }

    @Test
    fun purchaseSendsItsEventAndTheThresholdsItCrosses() {
        ok("init")
        ok("setConfiguration", """[{"IAP_REVENUE_MMP_THRESHOLD_LIST": "1, 5", "IAP_REVENUE_FB_THRESHOLD_LIST": "2"}]""")
        // Cost 2.5 crosses MMP 1 but not 5, and Facebook 2; the Facebook threshold event follows
        // custom_iap_fb_sdk.
        ok("trackPurchase", purchase("2.5"))
        assertEquals(listOf("custom_iap_fb_sdk", "iap_revenue_over_2_0_fb"), facebookEvents())
        assertEquals(listOf("logEvent: iap_revenue_over_1.0_mmp, values: null"), appsFlyerCalls())
    }

    @Test
    fun subscriptionCountsItsCostOnly() {
        ok("init")
        // Only the Subscription counts, adding 4.99; the Consumable sent as a subscription is not
        // recorded, and neither sends a Facebook event.
        ok("trackSubscription", purchase("4.99", type = "Subscription"))
        ok("trackSubscription", purchase("9.99", type = "Consumable"))
        ok("logIAPRevenue")
        assertEquals(listOf("Subscription purchased: p, cost: 4.99", "Current iap revenue: 4.99"), history(EventHistoryType.REVENUE))
        assertEquals(emptyList<String>(), facebookEvents())
    }

    @Test
    fun customPurchaseSendsTheFacebookEvent() {
        ok("init")
        ok("trackCustomPurchase", """[1.99, "USD", "gems"]""")
        assertEquals(listOf("custom_iap_fb_sdk"), facebookEvents())
    }

    @Test
    fun conversionDataSetsUserProperties() {
        ok("init")
        ok("conversionDataReceived", """[{"af_status": "Non-organic", "media_source": "adwords", "campaign": "winter", "af_ad": "ad7"}]""")
        ok("conversionDataReceived", """[{"campaign": null}]""")
        ok("conversionDataReceived", """[{"af_status": "Non-organic"}]""")
        // Non-organic takes ad_network from media_source and sets campaign and af_ad; without
        // Non-organic, ad_network is organic and the null campaign is still set; Non-organic
        // without media_source sets nothing. drop(1) skips init's no_tablet.
        assertEquals(listOf(
            "setUserProperty: ad_network = adwords",
            "setUserProperty: campaign = winter",
            "setUserProperty: af_ad = ad7",
            "setUserProperty: ad_network = organic",
            "setUserProperty: campaign = null",
        ), firebaseCalls().drop(1))
    }

    @Test
    fun conversionDataFailureSetsUnknownAdNetwork() {
        ok("init")
        ok("conversionDataFailed", """["timeout"]""")
        assertEquals("setUserProperty: ad_network = unknown", firebaseCalls().last())
    }

    @Test
    fun revenueTotalsGoIntoTheHistories() {
        ok("init")
        ok("trackAdImpression", """[{"placement": "end", "revenue": 0.25, "adNetwork": "Unity"}]""")
        ok("trackPurchase", purchase("1.5"))
        // logAdRevenue and logIAPRevenue write the totals 0.25 and 1.5 to the end of the
        // IMPRESSIONS and REVENUE histories.
        ok("logAdRevenue")
        ok("logIAPRevenue")
        assertEquals("Current ad revenue: 0.25", history(EventHistoryType.IMPRESSIONS).last())
        assertEquals("Current iap revenue: 1.5", history(EventHistoryType.REVENUE).last())
    }

    @Test
    fun unknownActionIsNotHandled() {
        ok("init")
        // An unknown action makes execute return false, which the host turns into null.
        assertNull(host.execute("showOffers", JSONArray()))
    }

    @Test
    fun failuresEndInTheErrorCallbackOrThrow() {
        // Before init the action ends in an ERROR result whose message is a JSON string, hence the
        // leading quote.
        val beforeInit = run("trackAdFill", """["banner"]""")
        assertEquals(PluginResult.Status.ERROR.ordinal, beforeInit.status)
        assertTrue(beforeInit.message.startsWith("\"trackAdFill failed"))

        ok("init")
        // "Pending" is no PurchaseState, and an impression without placement is rejected; both
        // give ERROR results.
        assertEquals(PluginResult.Status.ERROR.ordinal, run("trackPurchase", purchase("1", state = "Pending")).status)
        assertEquals(PluginResult.Status.ERROR.ordinal, run("trackAdImpression", """[{"revenue": 1, "adNetwork": "Unity"}]""").status)
        // A missing location argument for trackAdDisplay is not caught: the JSONException leaves
        // execute.
        assertThrows(JSONException::class.java) { run("trackAdDisplay", """["banner"]""") }
        // The rejected purchase sent no Facebook event.
        assertEquals(emptyList<String>(), facebookEvents())
    }
}
