/*
 * Reads return a copy, so callers get a snapshot and cannot change the stored entries.
 */
package com.calvolia.torroria

/**
 * What a tracker did, one text entry per event, oldest first.
 */
class EventHistory(val name: String) {
	private val entries = mutableListOf<String>()

	val history: List<String>
		get() = entries.toList()

	fun addToHistory(entry: String) {
		entries.add(entry)
	}
}
