/*
 * Relays JavaScript calls from a Cordova web view to a TorroRiaService analytics object. execute
 * maps each action name to a private handler and pulls its arguments by position from the
 * JSONArray. Unknown names return false, so Cordova treats the action as unsupported. Each handler
 * calls the service and then reports success, or, in its catch block, sends an error carrying the
 * exception message. The service exists only after the "init" action, so init must come first, and
 * PurchaseImpl adapts JSON purchase fields to the library's Purchase interface.
 */
package com.torroria.cordova

import android.util.Log
import com.calvolia.torroria.AdRevenueMediation
import com.calvolia.torroria.TorroRiaConfig
import com.calvolia.torroria.TorroRiaService
import com.calvolia.torroria.CustomAdImpressionInfo
import com.calvolia.torroria.purchases.ProductType
import com.calvolia.torroria.purchases.Purchase
import com.calvolia.torroria.purchases.PurchaseState
import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaPlugin
import org.json.JSONArray
import org.json.JSONObject

class TorroRiaPlugin : CordovaPlugin() {
    /**
     * Assigned only in initSdk; any other action run before a successful init throws
     * UninitializedPropertyAccessException, which that handler's catch turns into an error
     * callback.
     */
    private lateinit var torroRia: TorroRiaService

    /**
     * After a successful init, repeated "init" calls skip building a new service and only report
     * success.
     */
    private var initialized = false

    override fun pluginInitialize() {
        super.pluginInitialize()
        Log.i(TAG, "TorroRiaPlugin initialized")
    }

    /**
     * Returns true for every known action even when its handler reports an error, because the
     * outcome travels through callbackContext rather than the return value.
     */
    override fun execute(
        action: String,
        args: JSONArray,
        callbackContext: CallbackContext
    ): Boolean {
        Log.i(TAG, "execute action: $action with args: $args")
        when (action) {
            "init" -> {
                initSdk(callbackContext)
            }
            "setConfiguration" -> {
                // Arguments are read here, outside the handlers' try blocks, so a missing or
                // mistyped argument throws from execute instead of reaching the handler's error
                // callback.
                setConfiguration(args.getJSONObject(0), callbackContext)
            }
            "trackAdImpression" -> {
                trackAdImpression(args.getJSONObject(0), callbackContext)
            }
            "trackCustomAdImpression" -> {
                trackCustomAdImpression(args.getJSONObject(0), callbackContext)
            }
            "trackAdDisplay" -> {
                // Order matters: index 0 is the ad type and index 1 the placement; trackAdFail
                // below reads the same order.
                trackAdDisplay(args.getString(0), args.getString(1), callbackContext)
            }
            "trackAdFill" -> {
                trackAdFill(args.getString(0), callbackContext)
            }
            "trackAdClick" -> {
                trackAdClick(args.getBoolean(0), callbackContext)
            }
            "trackAdFail" -> {
                trackAdFail(args.getString(0), args.getString(1), callbackContext)
            }
            "trackSubscription" -> {
                trackSubscription(args.getJSONObject(0), callbackContext)
            }
            "trackPurchase" -> {
                trackPurchase(args.getJSONObject(0), callbackContext)
            }
            "trackCustomPurchase" -> {
                // Positional order is revenue (a number), then currency, then content id.
                trackCustomPurchase(args.getDouble(0), args.getString(1), args.getString(2), callbackContext)
            }
            "conversionDataReceived" -> {
                conversionDataReceived(args.getJSONObject(0), callbackContext)
            }
            "conversionDataFailed" -> {
                conversionDataFailed(args.getString(0), callbackContext)
            }
            "logIAPRevenue" -> {
                logIAPRevenue(callbackContext)
            }
            "logAdRevenue" -> {
                logAdRevenue(callbackContext)
            }
            else -> return false
        }
        return true
    }

    /**
     * The expression body makes the try/catch the whole function, so every path ends in exactly
     * one success or error call on cb.
     */
    private fun  initSdk(cb: CallbackContext) = try {
        if (!initialized) {
            torroRia = TorroRiaService(TorroRiaConfig(true, true, true, false, false, enableLogs = true))
            // Needs the Cordova activity to be attached, since the service is initialised with the
            // activity's Application.
            torroRia.init(cordova.activity.application, debug = false)
            // Set only once the service is built, so a failed init is tried again on the next call.
            initialized = true
            Log.i(TAG, "TorroRia initialized")
            cb.success()
        }else {
            cb.success()
        }
    } catch (e: Exception) {
        Log.e(TAG, "Init error", e)
        cb.error("TorroRia init failed: ${e.message}")
    }

    /**
     * Builds the same CustomAdImpressionInfo as trackCustomAdImpression and sends it to the same
     * service method; only the log and error texts differ.
     */
    private fun trackAdImpression(adInfo: JSONObject, cb: CallbackContext) = try {
        val mediation = AdRevenueMediation.Custom
        val placement = adInfo.getString("placement")
        // placement, revenue and adNetwork are required, and a missing key throws JSONException,
        // which is reported as an error; getDouble also accepts numeric strings, so "0.25" gives
        // 0.25.
        val revenue = adInfo.getDouble("revenue")
        val adNetwork = adInfo.getString("adNetwork")
        // adFormat falls back to "UNKNOWN" and adUnitId to an empty string when the key is absent.
        val adFormat = adInfo.optString("adFormat", "UNKNOWN")
        val adUnitId = adInfo.optString("adUnitId", "")
        val adImpressionInfo = CustomAdImpressionInfo(
            mediation,
            placement,
            revenue,
            adNetwork,
            adFormat,
            adUnitId
        )
        torroRia.trackCustomAdImpression(adImpressionInfo)
        Log.i(TAG, "trackAdImpression called with: $adInfo")
        cb.success()
    } catch (e: Exception) {
        Log.e(TAG, "trackAdImpression error", e)
        cb.error("trackAdImpression failed: ${e.message}")
    }

    private fun setConfiguration(config: JSONObject, cb: CallbackContext) = try {
        // Every value is turned into text, for example {"level": 3} becomes "level" to "3".
        val map = config.toStringMap()
        torroRia.setConfiguration(map)
        Log.i(TAG, "setConfiguration called with: $config")
        cb.success()
    } catch (e: Exception) {
        Log.e(TAG, "setConfiguration error", e)
        cb.error("setConfiguration failed: ${e.message}")
    }

    private fun trackPurchase(purchase: JSONObject, cb: CallbackContext) = try {
        // baseCost is read with getString, so a JSON number such as 4.99 arrives as the text
        // "4.99"; state and productType stay as strings until PurchaseImpl's getters convert them.
        val p = PurchaseImpl(
            purchase.getString("baseCost"),
            purchase.getBoolean("restored"),
            purchase.getString("state"),
            purchase.getString("productType"),
            purchase.getString("productId")

        )
        torroRia.trackPurchase(p)
        Log.i(TAG, "trackPurchase called with: $purchase")
        cb.success()
    } catch (e: Exception) {
        Log.e(TAG, "trackPurchase error", e)
        cb.error("trackPurchase failed: ${e.message}")
    }

    /**
     * Same parsing as trackPurchase; only the service method it calls differs.
     */
    private fun trackSubscription(purchase: JSONObject, cb: CallbackContext) = try {
        val p = PurchaseImpl(
            purchase.getString("baseCost"),
            purchase.getBoolean("restored"),
            purchase.getString("state"),
            purchase.getString("productType"),
            purchase.getString("productId")

        )
        torroRia.trackSubscription(p)
        Log.i(TAG, "trackSubscription called with: $purchase")
        cb.success()
    } catch (e: Exception) {
        Log.e(TAG, "trackSubscription error", e)
        cb.error("trackSubscription failed: ${e.message}")
    }

    private fun trackCustomPurchase(
        revenue: Double,
        currency: String,
        contentId: String,
        cb: CallbackContext
    ) = try {
        // Values pass straight through without any range or format check here.
        torroRia.trackCustomPurchase(revenue, currency, contentId)
        Log.i(
            TAG,
            "trackCustomPurchase called with revenue: $revenue, currency: $currency, contentId: $contentId"
        )
        cb.success()
    } catch (e: Exception) {
        Log.e(TAG, "trackCustomPurchase error", e)
        cb.error("trackCustomPurchase failed: ${e.message}")
    }

    private fun trackCustomAdImpression(info: JSONObject, cb: CallbackContext) = try {
        val mediation = AdRevenueMediation.Custom
        val placement = info.getString("placement")
        val revenue = info.getDouble("revenue")
        val adNetwork = info.getString("adNetwork")
        val adFormat = info.optString("adFormat", "UNKNOWN")
        val adUnitId = info.optString("adUnitId", "")

        val adImpressionInfo = CustomAdImpressionInfo(
            mediation,
            placement,
            revenue,
            adNetwork,
            adFormat,
            adUnitId
        )
        torroRia.trackCustomAdImpression(adImpressionInfo)
        Log.i(TAG, "trackCustomAdImpression called with: $info")
        cb.success()
    } catch (e: Exception) {
        Log.e(TAG, "trackCustomAdImpression error", e)
        cb.error("trackCustomAdImpression failed: ${e.message}")
    }

    private fun trackAdDisplay(adType: String, placement: String, cb: CallbackContext) = try {
        torroRia.trackAdDisplay(adType, placement)
        Log.i(TAG, "trackAdDisplay called with adType: $adType, placement: $placement")
        cb.success()
    } catch (e: Exception) {
        Log.e(TAG, "trackAdDisplay error", e)
        cb.error("trackAdDisplay failed: ${e.message}")
    }

    private fun trackAdFill(adType: String, cb:   CallbackContext) = try {
        torroRia.trackAdFill(adType)
        Log.i(TAG, "trackAdFill called with adType: $adType")
        cb.success()
    } catch (e: Exception) {
        Log.e(TAG, "trackAdFill error", e)
        cb.error("trackAdFill failed: ${e.message}")
    }

    private fun trackAdClick(isCrossPromotion: Boolean, cb: CallbackContext) = try {
        torroRia.trackAdClick(isCrossPromotion)
        Log.i(TAG, "trackAdClick called with isCrossPromotion: $isCrossPromotion")
        cb.success()
    } catch (e: Exception) {
        Log.e(TAG, "trackAdClick error", e)
        cb.error("trackAdClick failed: ${e.message}")
    }

    private fun trackAdFail(adType: String, placement: String, cb: CallbackContext) = try {
        torroRia.trackAdFail(adType, placement)
        Log.i(TAG, "trackAdFail called with adType: $adType, placement: $placement")
        cb.success()
    } catch (e: Exception) {
        Log.e(TAG, "trackAdFail error", e)
        cb.error("trackAdFail failed: ${e.message}")
    }

    private fun conversionDataReceived(conversionData: JSONObject, cb: CallbackContext) = try {
        // Values keep their JSON types: nested objects stay JSONObject or JSONArray, and JSON null
        // becomes JSONObject.NULL, not Kotlin null.
        torroRia.conversionDataReceived( conversionData.toMap())
        Log.i(TAG, "conversionDataReceived called with: $conversionData")
        cb.success()
    } catch (e: Exception) {
        Log.e(TAG, "conversionDataReceived error", e)
        cb.error("conversionDataReceived failed: ${e.message}")
    }

    private fun conversionDataFailed(error: String, cb: CallbackContext) = try {
        torroRia.conversionDataFailed(error)
        Log.i(TAG, "conversionDataFailed called with error: $error")
        cb.success()
    } catch (e: Exception) {
        Log.e(TAG, "conversionDataFailed error", e)
        cb.error("conversionDataFailed failed: ${e.message}")
    }

    private fun logIAPRevenue(cb: CallbackContext) = try {
        torroRia.logIAPRevenue()
        Log.i(TAG, "logIAPRevenue called")
        cb.success()
    } catch (e: Exception) {
        Log.e(TAG, "logIAPRevenue error", e)
        cb.error("logIAPRevenue failed: ${e.message}")
    }

    private fun logAdRevenue (cb: CallbackContext) = try {
        torroRia.logAdRevenue()
        Log.i(TAG, "logAdRevenue called")
        cb.success()
    } catch (e: Exception) {
        Log.e(TAG, "logAdRevenue error", e)
        cb.error("logAdRevenue failed: ${e.message}")
    }

    /**
     * Inside buildMap the receiver is the map being built, so the explicit this@toMap is what
     * makes get read from the JSON object rather than from the new map.
     */
    private fun JSONObject.toMap(): Map<String, Any> = buildMap {
        for (key in keys()) {
            // Keys go in the order keys() yields them, and since JSON keys are unique no entry is
            // overwritten.
            put(key, this@toMap.get(key))
        }
    }

    /**
     * Uses getString, which converts numbers and booleans to their text form, so no key is
     * skipped.
     */
    private fun JSONObject.toStringMap(): Map<String, String> {
        val map = mutableMapOf<String, String>()
        for (key in keys()) {
            map[key] = getString(key)
        }
        return map
    }

    /**
     * Being a data class, equality and toString include the private raw state and product-type
     * strings as well as the public fields.
     */
    data class PurchaseImpl(
        override val baseCost: String,
        override val restored: Boolean,
        private val stateString: String,
        private val productTypeString: String,
        override val productId: String
    ) : Purchase {
        /**
         * Looked up on every read, so an unmatched or differently cased name fails with
         * IllegalArgumentException only when the property is accessed, not when PurchaseImpl is
         * built.
         */
        override val state: PurchaseState
            get() = PurchaseState.valueOf(stateString)
        override val productType: ProductType
            get() = ProductType.valueOf(productTypeString)
    }


    companion object {
        /**
         * Log tag shared by every log line in this plugin, so a single logcat filter shows them
         * all.
         */
        private const val TAG = "TorroRiaCordova"
    }
}
