package com.calvolia.torroria.dispatchers

import android.content.Context
import android.os.Bundle
import android.util.Log

import com.facebook.appevents.AppEventsLogger

/**
 * Wraps the Facebook app events logger. With debug on, each event is also written to logcat under
 * the tag "TorroRia".
 */
internal class FacebookService(context: Context, private val debug: Boolean = false) {

    private val logger: AppEventsLogger = AppEventsLogger.newLogger(context)

    fun logEvent(eventName: String) {
        if (debug) {
            Log.d(
                "TorroRia", "Facebook :: logEvent -> eventName: $eventName"
            )
        }
        logger.logEvent(eventName)
    }

    fun logEvent(eventName: String, bundle: Bundle) {
        if (debug) {
            Log.d(
                "TorroRia", "Facebook :: logEvent -> eventName: $eventName bundle: $bundle"
            )
        }
        logger.logEvent(eventName, bundle)
    }

}
