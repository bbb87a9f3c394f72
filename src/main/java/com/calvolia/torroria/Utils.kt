/*
 * Reflection helpers: one creates an instance through a no-argument constructor and returns null
 * on any failure, and the other checks whether a class name loads.
 */
package com.calvolia.torroria

class Utils {
	fun initializeClass(className: String): Any? {
		return try {
			val clazz = Class.forName(className)
			clazz.getDeclaredConstructor().newInstance()
		} catch (e: ClassNotFoundException) {
			println(e.toString())
			null
		} catch (e: Exception) {
			println("Failed to instantiate class. Error $e")
			null
		}
	}

	fun isClassAvailable(className: String): Boolean {
		return try {
			Class.forName(className)
			true
		} catch (e: ClassNotFoundException) {
			false
		}
	}
}
