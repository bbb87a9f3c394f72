/*
 * An absent key reads as 0.0, the Double whose bits are the default 0L.
 */
package com.calvolia.torroria

import android.content.SharedPreferences

/**
 * A running revenue total kept in the preferences under [key], so it survives a restart. It is
 * stored as the bits of the Double, at full precision.
 */
internal class LifetimeRevenue(private val sharedPreferences: SharedPreferences, private val key: String) {

	fun getRevenue(): Double = Double.fromBits(sharedPreferences.getLong(key, 0L))

	fun increase(amount: Double) {
		// Example: a stored 2.5 increased by 0.5 writes the bits of 3.0, which the next getRevenue
		// returns.
		sharedPreferences.edit().putLong(key, (getRevenue() + amount).toRawBits()).apply()
	}
}
