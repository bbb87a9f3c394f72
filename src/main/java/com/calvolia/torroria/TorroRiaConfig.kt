package com.calvolia.torroria

/**
 * Local settings of the service. The four click flags may be replaced by remote config, see
 * BasicAnalyticsTracking.setConfiguration; each threshold list is handed to its calculator.
 */
class TorroRiaConfig(
	val importFirebaseConfig: Boolean,
	var facebookMediationClickedEvents: Boolean,
	var mmpMediationClickedEvents: Boolean,
	var facebookCrossPromotionClickedEvents: Boolean,
	var mmpCrossPromotionClickedEvents: Boolean,
	val firebaseAdRevenueThresholds: ThresholdCalculatorConfiguration = ThresholdCalculatorConfiguration(),
	val mmpAdRevenueThresholds: ThresholdCalculatorConfiguration = ThresholdCalculatorConfiguration(),
	val facebookAdRevenueThresholds: ThresholdCalculatorConfiguration = ThresholdCalculatorConfiguration(),
	val mmpIapRevenueThresholds: ThresholdCalculatorConfiguration = ThresholdCalculatorConfiguration(),
	val facebookIapRevenueThresholds: ThresholdCalculatorConfiguration = ThresholdCalculatorConfiguration(),
	val enableLogs: Boolean = false,
)
