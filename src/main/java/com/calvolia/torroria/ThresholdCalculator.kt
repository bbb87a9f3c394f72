/*
 * Tracks the highest ascending revenue threshold that lifetime revenue has reached, and fires a
 * callback for each newly passed one while events are enabled.
 */
package com.calvolia.torroria

internal class ThresholdCalculator(
	private val lifetimeRevenue: LifetimeRevenue,
	configuration: ThresholdCalculatorConfiguration,
) {
	private var configuration: ThresholdCalculatorConfiguration
	/**
	 * Index into configuration.thresholds of the highest threshold reached so far.
	 */
	private var actualThresholdIndex: Int = 0

	val actualThreshold: Double
		get() {
			val thresholds = this.configuration.thresholds
			if (actualThresholdIndex < 0 || actualThresholdIndex > thresholds.lastIndex) {
				return 0.0
			}

			return thresholds[actualThresholdIndex]
		}

	var eventsEnabled: Boolean
		get() = this.configuration.eventsEnabled
		set(value) {
			this.configuration.eventsEnabled = value
		}

	init {
		configuration.validate()
		this.configuration = configuration
		this.calculateActualThreshold()
	}

	fun updateConfiguration(config: ThresholdCalculatorConfiguration) {
		config.validate()
		this.configuration = config
		this.calculateActualThreshold()
	}

	/**
	 * Example: with thresholds [0, 1, 5], index 0 and revenue 6, the callback gets 1.0 then 5.0
	 * and the index ends at 2; the scan stops at the first threshold not yet reached.
	 */
	fun calculateThreshold(thresholdReached: ((Double) -> Unit)?) {
		(this.actualThresholdIndex + 1).until(this.configuration.thresholds.size).forEach {
			val nextThreshold = this.configuration.thresholds[it]
			if (!(this.lifetimeRevenue.getRevenue() >= nextThreshold)) {
				return
			}

			this.actualThresholdIndex = it
			// When events are disabled the index still advances, so those thresholds are never
			// reported later.
			if (this.configuration.eventsEnabled) {
				thresholdReached?.invoke(nextThreshold)
			}
		}
	}

	/**
	 * Sets the index silently. Example: with [0, 1, 5] and revenue 3, the index becomes 1 and the
	 * loop returns at 5.
	 */
	private fun calculateActualThreshold() {
		(0).until(this.configuration.thresholds.size).forEach {
			val nextThresholdValue = this.configuration.thresholds[it]
			if (nextThresholdValue <= this.lifetimeRevenue.getRevenue()) {
				this.actualThresholdIndex = it
				return@forEach
			} else {
				return
			}
		}
	}
}
