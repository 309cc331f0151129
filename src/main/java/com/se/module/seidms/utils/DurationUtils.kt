package com.se.module.seidms.utils

/**
 * Measures the time elapsed since [startTime] (in ms), for the analytics of a sign-in flow.
 */
class DurationUtils(private val startTime: Long) {

    fun calculateDuration(): Long {
        return System.currentTimeMillis() - startTime
    }
}
