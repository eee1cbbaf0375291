package com.calrolia.tv.ui.placeholder

/**
 * Mulberry32 pseudo-random generator. [Int] arithmetic wraps at 32 bits as the algorithm
 * requires, and the final value is read as unsigned, so a given seed always yields the same
 * sequence of draws.
 */
class Mulberry32(private var state: Int) {
    fun next(): Double {
        var t = (state + 0x6D2B79F5).also { state = it }
        t = (t xor (t ushr 15)) * (t or 1)
        t = (t + (t xor (t ushr 7)) * (t or 61)) xor t
        val u = t xor (t ushr 14)
        // Dividing the unsigned value by 2^32 keeps the result in [0, 1).
        return (u.toUInt().toDouble()) / 4294967296.0
    }

    fun nextF(): Float = next().toFloat()

    /** Truncation here equals flooring for non-negative [n]. */
    fun nextInt(n: Int): Int = (next() * n).toInt()

    /**
     * A threshold of 0.5 gives true on about half the draws.
     */
    fun nextBool(threshold: Double): Boolean = next() < threshold
}
