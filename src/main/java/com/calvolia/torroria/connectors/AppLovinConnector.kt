/*
 * Receives AppLovin MAX ad revenue messages on the "max_revenue_events" topic and forwards each
 * one as a CustomAdImpressionInfo to the bound TorroRiaService. Call subscribe to start receiving
 * messages and unsubscribe to stop. Bind a service before messages arrive, because messages that
 * arrive while no service is bound are dropped.
 */
package com.calvolia.torroria.connectors

import android.content.Context
import com.applovin.communicator.AppLovinCommunicator
import com.applovin.communicator.AppLovinCommunicatorMessage
import com.applovin.communicator.AppLovinCommunicatorSubscriber
import com.calvolia.torroria.AdRevenueMediation
import com.calvolia.torroria.TorroRiaService
import com.calvolia.torroria.CustomAdImpressionInfo

class AppLovinConnector: AppLovinCommunicatorSubscriber {

    /**
     * Stays null until bind is called; while it is null, onMessageReceived reads the message but
     * sends nothing.
     */
    var torroRiaService: TorroRiaService? = null

    fun subscribe(context: Context) {
        // This topic string must match the check in onMessageReceived, or every delivered message
        // would be discarded.
        AppLovinCommunicator.getInstance(context).subscribe(this, "max_revenue_events")
    }

    fun unsubscribe(context: Context) {
        AppLovinCommunicator.getInstance(context).unsubscribe(this, "max_revenue_events")
    }

    fun bind(service: TorroRiaService) {
        this.torroRiaService = service
    }

    override fun getCommunicatorId(): String {
        return "boom_bit"
    }

    override fun onMessageReceived(message: AppLovinCommunicatorMessage?) {
        if (message == null) {
            return
        }
        // Skips messages from any other topic, in case the subscriber is registered for more than
        // one.
        if ("max_revenue_events" != message.topic) {
            return
        }
        val messageData = message.messageData
        val revenue = messageData.getDouble("revenue")
        val networkName = messageData.getString("network_name")
        val maxAdUnitId = messageData.getString("max_ad_unit_id")
        val placementId = messageData.getString("third_party_ad_placement_id")
        val adFormat = messageData.getString("ad_format")

        // Missing string fields become empty strings, and revenue is passed on exactly as read
        // from the message.
        torroRiaService?.let {
            val customAdImpressionInfo = CustomAdImpressionInfo(
                AdRevenueMediation.AppLovinMax,
                placementId ?: "",
                revenue,
                networkName ?: "",
                adFormat ?: "",
                maxAdUnitId ?: ""
            )
            it.trackCustomAdImpression(customAdImpressionInfo)
        }
    }

}
