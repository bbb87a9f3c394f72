// Stand-in for the AppsFlyer SDK, whose served versions lack the ad revenue API that the library
// calls. It writes each call, with what it received, to logcat and sends nothing.
package com.appsflyer

import android.content.Context
import android.util.Log

class AppsFlyerLib private constructor() {

    fun logAdRevenue(adRevenueData: AFAdRevenueData, additionalParameters: Map<String, Any>?) {
        Log.i(TAG, "logAdRevenue: $adRevenueData, parameters: $additionalParameters")
    }

    /**
     * Ignores the context, which the real AppsFlyerLib uses to send the event.
     */
    fun logEvent(context: Context, eventName: String, eventValues: Map<String, Any>?) {
        Log.i(TAG, "logEvent: $eventName, values: $eventValues")
    }

    companion object {
        private const val TAG = "AppsFlyer"
        private val instance = AppsFlyerLib()

        @JvmStatic
        fun getInstance(): AppsFlyerLib = instance
    }
}
