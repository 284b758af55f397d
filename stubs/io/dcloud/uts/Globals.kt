// Stand-in for the app runtime that loads the plug-in (io.dcloud.uts): JS's console, Math and the
// Number and String methods that the plug-in calls.
package io.dcloud.uts

object console {
    fun log(vararg args: Any?) {
        println(args.joinToString(" "))
    }
}

object Math {
    fun floor(value: Number): Number = kotlin.math.floor(value.toDouble())

    fun random(): Number = kotlin.random.Random.nextDouble()
}

operator fun Number.times(other: Number): Number = this.toDouble() * other.toDouble()

/** As in JS, a whole number prints without a fraction. */
fun Number.toString(radix: Number): String {
    val value = this.toDouble()
    return if (value % 1.0 == 0.0) java.lang.Long.toString(value.toLong(), radix.toInt()) else value.toString()
}

/** As in JS: every piece, empty ones at the ends included. */
fun String.split(separator: String): List<String> = this.split(separator, ignoreCase = false, limit = 0)

/** Replaces every occurrence, as the plug-in's callers need. */
fun String.replace(search: String, replacement: String): String =
    this.replace(search, replacement, ignoreCase = false)
