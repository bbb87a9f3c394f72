/*
 * Sorts thresholds in place and puts 0.0 first if the list is empty or starts elsewhere.
 */
package com.calvolia.torroria

data class ThresholdCalculatorConfiguration(
	var thresholds: MutableList<Double> = mutableListOf(0.0),
	var eventsEnabled: Boolean = true,
) {
	fun validate() {
		this.thresholds.sort()
		if (this.thresholds.isEmpty() || (this.thresholds[0] != 0.0)) {
			this.thresholds.add(0, 0.0)
		}
	}
}
