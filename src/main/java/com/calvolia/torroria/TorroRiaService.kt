/*
 * Acts as the single entry point of the library. init opens preferences, creates the attribution
 * service, wires up whichever connectors and dispatchers have their SDK on the classpath, builds
 * the three trackers, and then raises initializedSuccess. Every tracking, configuration and
 * history method delegates to one of the lateinit trackers, so calling any of them before init
 * throws UninitializedPropertyAccessException.
 */
package com.calvolia.torroria

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import com.calvolia.torroria.connectors.AppLovinConnector
import com.calvolia.torroria.connectors.LevelPlayConnector
import com.calvolia.torroria.dispatchers.FacebookService
import com.calvolia.torroria.dispatchers.FirebaseService
import com.calvolia.torroria.purchases.IapRevenueTracking
import com.calvolia.torroria.purchases.Purchase

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class TorroRiaService(private val config: TorroRiaConfig) {
    private var facebookService: FacebookService? = null
    private var firebaseService: FirebaseService? = null
    private lateinit var attributionService: AttributionService
    private lateinit var sharedPreferences: SharedPreferences
    private lateinit var iapRevenueTracking: IapRevenueTracking
    private lateinit var adImpressionTracking: AdImpressionTracking
    private lateinit var analyticsTracking: BasicAnalyticsTracking
    /**
     * Holds this service's own history, which setConfiguration writes to. It is returned by
     * getEventHistory when no tracker history applies.
     */
    private val eventHistory: EventHistory = EventHistory(logTag)

    /**
     * Companion fields are shared by all instances, so each init that finds an SDK replaces the
     * connector stored by an earlier instance.
     */
    companion object {
        var applovinConnector: AppLovinConnector? = null
        var levelPlayConnector: LevelPlayConnector? = null
        const val logTag = "TorroRia"
    }

    private var debug : Boolean = false

    /**
     * Stays false until the last step of init and is never reset. Callers can collect
     * initializedSuccess to wait until the trackers exist.
     */
    private val initialized = MutableStateFlow(false)
    val initializedSuccess: StateFlow<Boolean> = initialized

    fun init(context: Context, debug: Boolean) {
        this.debug = debug
        // All three trackers get this same "calvolia" preferences file, so their stored state
        // lives in one file.
        sharedPreferences = context.getSharedPreferences("calvolia", Context.MODE_PRIVATE)
        attributionService = AttributionService(debug)
        attributionService.init(context)

        // Optional integrations are only wired up when their SDK is on the classpath
        val utils = Utils()
        if (utils.isClassAvailable("com.unity3d.mediation.LevelPlay")) {
            levelPlayConnector = LevelPlayConnector()
            // bind gives the connector this service before subscribe starts it.
            levelPlayConnector?.bind(this)
            levelPlayConnector?.subscribe()
        }
        if (utils.isClassAvailable("com.applovin.communicator.AppLovinCommunicator")) {
            applovinConnector = AppLovinConnector()
            applovinConnector?.bind(this)
            // The AppLovin connector's subscribe needs the context, unlike the LevelPlay one.
            applovinConnector?.subscribe(context)
        }
        if (utils.isClassAvailable("com.google.firebase.Firebase")) {
            // firebaseService and facebookService stay null when their SDK is absent, and those
            // nulls are handed to the trackers below.
            firebaseService = FirebaseService(context, debug)
        }
        if (utils.isClassAvailable("com.facebook.appevents.AppEventsLogger")){
            facebookService = FacebookService(context, debug)
        }

        // The trackers are built after the optional services so they receive the final references.
        // Ad impressions get neither Facebook nor Firebase, and IAP revenue gets no Firebase.
        adImpressionTracking = AdImpressionTracking(config, attributionService, sharedPreferences, debug)
        iapRevenueTracking = IapRevenueTracking(config, facebookService, attributionService, sharedPreferences)
        analyticsTracking = BasicAnalyticsTracking(config, context, facebookService, firebaseService, attributionService, sharedPreferences)
        // This is set last, so any collector seeing true can rely on every lateinit field being
        // assigned.
        initialized.value = true
    }

    fun setConfiguration(remoteConfig: Map<String, String>) {
        // The same local config is passed together with each remote map, so every tracker receives
        // both.
        iapRevenueTracking.setConfiguration(config, remoteConfig)
        adImpressionTracking.setConfiguration(config, remoteConfig)
        analyticsTracking.setConfiguration(config, remoteConfig)
        eventHistory.addToHistory("Configuration set: $remoteConfig")
        if (debug)
            Log.d(logTag, "Configuration set: $remoteConfig")
    }

    fun trackPurchase(purchase: Purchase) {
        iapRevenueTracking.trackPurchase(purchase)
    }

    fun trackSubscription(purchase: Purchase) {
        iapRevenueTracking.trackSubscription(purchase)
    }

    fun trackCustomPurchase(revenue: Double, currency: String, contentId: String) {
        iapRevenueTracking.trackCustomPurchase(revenue, currency, contentId)
    }

    fun trackCustomAdImpression(info: AdImpressionInfo) {
        adImpressionTracking.trackAdImpression(info)
    }

    fun trackAdDisplay(adType: String, placement: String) {
        analyticsTracking.trackAdDisplay(adType, placement)
    }

    fun trackAdFill(adType: String) {
        analyticsTracking.trackAdFill(adType)
    }

    fun trackAdClick(isCrossPromotion: Boolean) {
        analyticsTracking.trackAdClick(isCrossPromotion)
    }

    fun trackAdFail(adType: String, placement: String) {
        analyticsTracking.trackAdFail(adType, placement)
    }

    fun conversionDataReceived(conversionData: Map<String, Any>) {
        analyticsTracking.conversionDataReceived(conversionData)
    }

    fun conversionDataFailed(error: String) {
        analyticsTracking.conversionDataFail(error)
    }

    fun getEventHistory(type: EventHistoryType): EventHistory {
        return when (type) {
            EventHistoryType.IMPRESSIONS -> {
                adImpressionTracking.getHistory()
            }
            EventHistoryType.ANALYTICS -> {
                analyticsTracking.getHistory()
            }
            EventHistoryType.REVENUE -> {
                iapRevenueTracking.getHistory()
            }
            else -> {
                eventHistory
            }
        }
    }

    /**
     * Both log methods hand off to their tracker with no arguments, working from the tracker's own
     * state.
     */
    fun logIAPRevenue() {
        iapRevenueTracking.logRevenue()
    }
    fun logAdRevenue() {
        adImpressionTracking.logAdRevenue()
    }

    enum class EventHistoryType {
        IMPRESSIONS, ANALYTICS, REVENUE
    }
}
