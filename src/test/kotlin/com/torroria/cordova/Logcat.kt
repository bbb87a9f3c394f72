/*
 * Turns Robolectric's captured logcat into lists of messages by tag, for tests to assert on.
 */
package com.torroria.cordova

import org.robolectric.shadows.ShadowLog

/** The calls that reached the AppsFlyer and Firebase stand-ins in this test, as they logged them. */
fun appsFlyerCalls() = ShadowLog.getLogsForTag("AppsFlyer").map { it.msg }

/**
 * Messages come in logging order, e.g. "logEvent: ad_fill, params: Bundle[{ad_type=banner}]".
 */
fun firebaseCalls() = ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg }

/** The names of the app events that the Facebook SDK created in this test. */
fun facebookEvents() = ShadowLog.getLogsForTag("FacebookSDK.AppEvents")
    .mapNotNull { Regex("""^Created app event '\{"_eventName":"([^"]+)"""").find(it.msg)?.groupValues?.get(1) }
