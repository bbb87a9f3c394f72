// Stand-in for Firebase Analytics, which needs Google Play services to run. Same signatures as the
// served class; it writes each call, with what it received, to logcat and sends nothing.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {

    /**
     * Accepts any event name, whereas real Firebase Analytics drops names over 40 characters.
     */
    fun logEvent(name: String, params: Bundle?) {
        Log.i(TAG, "logEvent: $name, params: $params")
    }

    fun setUserProperty(name: String, value: String?) {
        Log.i(TAG, "setUserProperty: $name = $value")
    }

    companion object {
        private const val TAG = "FirebaseAnalytics"
        private val instance = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = instance
    }
}
