/*
 * Plays the host side of a Cordova app under Robolectric around one TorroRiaPlugin. Construction
 * sets up the Facebook SDK, then initializes the plugin with a mocked activity whose application
 * is Robolectric's. Actions then run through execute, which captures the result the plugin sends.
 * Ad revenue enters either as an AppLovin communicator message or as a direct call on the static
 * LevelPlay connector. The service is read back through the static AppLovin connector that the
 * plugin's init action sets up.
 */
package com.torroria.cordova

import android.app.Application
import android.os.Bundle
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import com.applovin.communicator.AppLovinCommunicator
import com.applovin.communicator.AppLovinCommunicatorMessage
import com.applovin.communicator.AppLovinCommunicatorPublisher
import com.applovin.communicator.AppLovinCommunicatorSubscriber
import com.calvolia.torroria.TorroRiaService
import com.facebook.FacebookSdk
import com.facebook.LoggingBehavior
import com.unity3d.mediation.impression.LevelPlayImpressionData
import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaInterfaceImpl
import org.apache.cordova.CordovaPreferences
import org.apache.cordova.PluginResult
import org.json.JSONArray
import org.json.JSONObject
import org.mockito.Mockito.mock
import org.mockito.Mockito.`when`
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The host's part, under Robolectric: what a Cordova app's activity, its Facebook setup and the ad
 * SDKs do around TorroRiaPlugin. The example and the tests share it.
 */
class CordovaHost {
    val application: Application = RuntimeEnvironment.getApplication()
    val plugin = TorroRiaPlugin()

    init {
        // A host app's own Facebook setup, with app events written to logcat.
        FacebookSdk.setApplicationId("1234567890")
        FacebookSdk.setClientToken("client-token")
        // The application ID and client token are set before sdkInitialize because the Facebook
        // SDK reads them when it initializes.
        FacebookSdk.sdkInitialize(application)
        FacebookSdk.setIsDebugEnabled(true)
        // With debug on and APP_EVENTS added, each created app event is logged under
        // FacebookSDK.AppEvents, the lines that facebookEvents in the tests parses.
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS)

        // Only application and applicationContext are stubbed on this mock; any other call on it
        // returns Mockito's default, such as null.
        val activity = mock(AppCompatActivity::class.java)
        `when`(activity.application).thenReturn(application)
        `when`(activity.applicationContext).thenReturn(application)
        plugin.privateInitialize("TorroRia", CordovaInterfaceImpl(activity), null, CordovaPreferences())
    }

    /** The service the plugin built, as the connectors hold it. */
    val service: TorroRiaService?
        get() = TorroRiaService.applovinConnector?.torroRiaService

    /** Runs an action as cordova.exec does: the result sent, or null when execute did not handle it. */
    fun execute(action: String, args: JSONArray): PluginResult? {
        var result: PluginResult? = null
        // The callback overrides sendPluginResult, so results are kept here instead of reaching a
        // web view; if the plugin sends several, the last one wins, and a handled action that sent
        // none also returns null.
        val handled = plugin.execute(action, args, object : CallbackContext("callback", null) {
            override fun sendPluginResult(pluginResult: PluginResult) {
                result = pluginResult
            }
        })
        return if (handled) result else null
    }

    /** Publishes a revenue message as the AppLovin MAX SDK does, and waits until it is handled. */
    fun publishMaxRevenue(data: Bundle) {
        val communicator = AppLovinCommunicator.getInstance(application)
        val publisher = AppLovinCommunicatorPublisher { "max_sdk" }
        // The SDK hands messages one after another to its communicator thread: a second message,
        // on a topic of the host's own, tells when the first one has been handled.
        val handled = CountDownLatch(1)
        val marker = object : AppLovinCommunicatorSubscriber {
            override fun getCommunicatorId() = "host"
            override fun onMessageReceived(message: AppLovinCommunicatorMessage) = handled.countDown()
        }
        communicator.subscribe(marker, "host_marker")
        communicator.messagingService.publish(AppLovinCommunicatorMessage(data, "max_revenue_events", publisher))
        communicator.messagingService.publish(AppLovinCommunicatorMessage(Bundle(), "host_marker", publisher))
        // Robolectric's main looper runs queued work only when idled, so anything the publish
        // calls posted to it runs before the wait.
        shadowOf(Looper.getMainLooper()).idle()
        // If the marker never arrives, the wait gives up after ten seconds and the method returns
        // anyway.
        handled.await(10, TimeUnit.SECONDS)
        // Each call subscribes a new marker, so it is removed to keep earlier markers off the
        // topic.
        communicator.unsubscribe(marker, "host_marker")
    }

    /** Hands impression data to the listener the service registered, as the LevelPlay SDK does. */
    fun levelPlayImpression(data: JSONObject) {
        // When no LevelPlay connector is set, the ?. call drops the impression.
        TorroRiaService.levelPlayConnector?.onImpressionSuccess(LevelPlayImpressionData(data))
    }
}
