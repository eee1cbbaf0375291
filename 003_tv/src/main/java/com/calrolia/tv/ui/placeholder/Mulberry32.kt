/*
 * Produces a repeatable sequence of doubles in [0, 1) from a seed, advancing the Int state each
 * call, with helpers deriving floats, bounded ints and booleans from it.
 */
package com.calrolia.tv.ui.placeholder

/** mulberry32 PRNG, uint32-accurate under Kotlin Int overflow. */
internal class Mulberry32(private var state: Int) {
    /** [0, 1). */
    fun next(): Double {
        var t = (state + 0x6d2b79f5).also { state = it }
        t = (t xor (t ushr 15)) * (t or 1)
        t = (t + ((t xor (t ushr 7)) * (t or 61))) xor t
        // toUInt reads the signed bits as 0 to 2^32-1, so dividing by 2^32 stays below 1.
        return ((t xor (t ushr 14)).toUInt().toDouble() / 4294967296.0)
    }

    fun nextF(): Float = next().toFloat()

    fun nextInt(n: Int): Int = (next() * n).toInt()

    fun nextBool(threshold: Double): Boolean = next() < threshold
}
