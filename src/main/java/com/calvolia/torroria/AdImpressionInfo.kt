/*
 * The fields one ad impression carries into revenue tracking; revenue is numeric, the rest text.
 */
package com.calvolia.torroria

/**
 * One ad impression; mediation is the name that AdImpressionTracking.matchMediation reads.
 */
interface AdImpressionInfo {
	val mediation: String
	val placement: String
	val revenue: Double
	val adNetwork: String
	val adFormat: String
	val adUnitId: String
}
