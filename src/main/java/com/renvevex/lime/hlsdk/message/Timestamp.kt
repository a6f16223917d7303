package com.renvevex.lime.hlsdk.message

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.abs

/**
 * Represents a timestamp that may be given in seconds or in milliseconds.
 * The unit is decided from the number of digits when formatting.
 */
@JvmInline
value class Timestamp(val t: Long) {

    /**
     * Formats this timestamp into a string using the given [pattern].
     * Values with fewer than [MILLIS_DIGIT_COUNT] digits are treated as seconds.
     *
     * @param pattern The SimpleDateFormat pattern to use (e.g. "HH:mm").
     * @return A formatted string or [EMPTY] on error.
     */
    fun formatTimestamp(pattern: String): String {
        return try {
            // A new formatter is made on each call, so no SimpleDateFormat instance is shared
            // between threads.
            val formatter = SimpleDateFormat(pattern, Locale.getDefault())
            // Example: 86400 has 5 digits, so it is treated as seconds and becomes 86400000 ms.
            val millis = if (!hasThresholdDigits()) {
                TimeUnit.SECONDS.toMillis(t)
            } else {
                t
            }
            formatter.format(Date(millis))
        } catch (e: Exception) {
            EMPTY
        }
    }

    /**
     * Formats this timestamp into a date-only string.
     *
     * @return A formatted string or [EMPTY] on error.
     */
    fun formatDateOnly(): String = formatTimestamp(DATE_FORMAT_DEFAULT)

    /**
     * Formats this timestamp into a 12-hour time string.
     *
     * @return A formatted string or [EMPTY] on error.
     */
    fun formatTimeOnly(): String = formatTimestamp(TIME_FORMAT_DEFAULT)

    // True if the value has enough digits to be in milliseconds
    fun hasThresholdDigits(): Boolean = digitCount() >= MILLIS_DIGIT_COUNT

    // Utility: count digits in the value
    fun digitCount(): Int =
        if (t == 0L) 1 else (1 + kotlin.math.log10(abs(t).toDouble()).toInt())

    /**
     * Values with 13 or more digits are milliseconds. Negative values are judged by their
     * magnitude.
     */
    companion object {
        // Minimum digit count of a millisecond value
        const val MILLIS_DIGIT_COUNT = 13

        // Static/empty defaults
        const val EMPTY = ""
        // Both patterns use the default locale, so day names, month names and AM/PM follow it.
        const val DATE_FORMAT_DEFAULT = "EEE, MMM dd, yyyy"
        const val TIME_FORMAT_DEFAULT = "hh:mm aa"
    }
}
