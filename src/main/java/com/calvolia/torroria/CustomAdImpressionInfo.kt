/*
 * Reports a fixed label for LevelPlay and AppLovin MAX, or "Custom" for any other mediation; every
 * other field is passed through unchanged.
 */
package com.calvolia.torroria

data class CustomAdImpressionInfo(
	private val mediationType: AdRevenueMediation,
	override val placement: String,
	override val revenue: Double,
	override val adNetwork: String,
	override val adFormat: String,
	override val adUnitId: String,
) : AdImpressionInfo {
	override val mediation: String
		get() = when (mediationType) {
			AdRevenueMediation.UnityLevelPlay -> "LevelPlay"
			AdRevenueMediation.AppLovinMax -> "ALMAX"
			else -> "Custom"
		}
}
