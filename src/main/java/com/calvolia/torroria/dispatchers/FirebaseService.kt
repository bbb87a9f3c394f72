/*
 * Holds the FirebaseAnalytics instance taken at construction and passes every event and user
 * property straight to it, writing the debug line first.
 */
package com.calvolia.torroria.dispatchers

import android.content.Context
import android.os.Bundle
import android.util.Log

import com.google.firebase.analytics.FirebaseAnalytics

/**
 * Wraps Firebase Analytics. With debug on, each call is also written to logcat under the tag
 * "TorroRia".
 */
internal class FirebaseService(context: Context, private val debug: Boolean = false) {

    private val analytics: FirebaseAnalytics = FirebaseAnalytics.getInstance(context)

    fun logEvent(eventName: String) {
        if (debug) {
            Log.d("TorroRia", "Firebase :: logEvent -> eventName: $eventName")
        }
        // A null bundle logs the event with no parameters.
        analytics.logEvent(eventName, null)
    }

    fun logEvent(eventName: String, bundle: Bundle) {
        if (debug) {
            Log.d("TorroRia", "Firebase :: logEvent -> eventName: $eventName bundle: $bundle")
        }
        analytics.logEvent(eventName, bundle)
    }

    fun setUserProperty(name: String, value: String) {
        if (debug) {
            Log.d("TorroRia", "Firebase :: setUserProperty -> $name: $value")
        }
        // Only non-null values pass through here, so this wrapper never clears a property, which
        // Firebase does for a null value.
        analytics.setUserProperty(name, value)
    }
}
