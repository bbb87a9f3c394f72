/*
 * Connects the LevelPlay SDK to a TorroRiaService: subscribe registers this object as an
 * impression listener and bind chooses the service, in either order. Each impression is rebuilt as
 * a CustomAdImpressionInfo marked as UnityLevelPlay mediation and handed to
 * trackCustomAdImpression.
 */
package com.calvolia.torroria.connectors

import com.calvolia.torroria.AdRevenueMediation
import com.calvolia.torroria.CustomAdImpressionInfo
import com.calvolia.torroria.TorroRiaService
import com.unity3d.mediation.LevelPlay
import com.unity3d.mediation.impression.LevelPlayImpressionData
import com.unity3d.mediation.impression.LevelPlayImpressionDataListener

/**
 * Receives LevelPlay impression data and forwards each impression to the bound service as a custom
 * ad impression.
 */
class LevelPlayConnector: LevelPlayImpressionDataListener {

    /**
     * Replaced by each bind, so impressions always go to the service bound last.
     */
    var torroRiaService: TorroRiaService? = null

    fun subscribe() {
        LevelPlay.addImpressionDataListener(this)
    }

    fun bind(service: TorroRiaService) {
        this.torroRiaService = service
    }

    override fun onImpressionSuccess(impressionData: LevelPlayImpressionData) {
        // If no service is bound yet, the impression is dropped, not queued.
        torroRiaService?.let {
            // Missing fields become empty strings and a missing revenue 0.0.
            val customAdImpressionInfo = CustomAdImpressionInfo(
                AdRevenueMediation.UnityLevelPlay,
                impressionData.placement ?: "",
                impressionData.revenue ?: 0.0,
                impressionData.adNetwork ?: "",
                impressionData.adFormat ?: "",
                impressionData.mediationAdUnitId ?: ""
            )
            // Example: revenue 0.01 from ironSource as rewarded, with no placement or ad unit, is
            // tracked with placement and ad unit both empty.
            it.trackCustomAdImpression(customAdImpressionInfo)
        }
    }
}
