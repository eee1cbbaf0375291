package com.calrolia.tv.player

import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Playback-speed steps for the player's speed control.
 */
object PlaybackSpeed {
    /** 1.0x - the unity rate. */
    const val UNITY = 1f

    /** Every step from slowest to fastest. */
    val LADDER = listOf(0.75f, 1.0f, 1.25f, 1.5f, 1.75f, 2.0f)

    /** Whether [speed] is exactly the unity rate. */
    fun isUnity(speed: Float): Boolean = speed == UNITY

    /** The speed a freshly started title begins at: always unity. */
    fun forNewTitle(): Float = UNITY

    /** The next step up the ladder from [speed] (top step when already there). */
    fun faster(speed: Float): Float = LADDER[(indexOf(speed) + 1).coerceAtMost(LADDER.lastIndex)]

    /** The next step down the ladder from [speed] (bottom step when already there). */
    fun slower(speed: Float): Float = LADDER[(indexOf(speed) - 1).coerceAtLeast(0)]

    /** Whether [speed] is already the fastest step. */
    fun atMaximum(speed: Float): Boolean = indexOf(speed) == LADDER.lastIndex

    /** Whether [speed] is already the slowest step. */
    fun atMinimum(speed: Float): Boolean = indexOf(speed) == 0

    /**
     * Snaps an arbitrary [speed] to the nearest ladder step.
     */
    fun coerce(speed: Float): Float = LADDER[indexOf(speed)]

    /** Short readout of [speed]: "1x", "1.5x", "1.25x". */
    fun label(speed: Float): String {
        // Rounds to hundredths first. For example, 1.25 gives 125, so whole 1, rest 25, "1.25x".
        // 1.5 gives rest 50, "1.5x". 1.05 gives rest 5, "1.05x".
        val hundredths = (speed * 100f).roundToInt()
        val whole = hundredths / 100
        val rest = hundredths % 100
        return when {
            rest == 0 -> "${whole}x"
            rest % 10 == 0 -> "$whole.${rest / 10}x"
            rest < 10 -> "$whole.0${rest}x"
            else -> "$whole.${rest}x"
        }
    }

    /** Index of the ladder entry nearest [speed]. */
    private fun indexOf(speed: Float): Int {
        // Every lookup snaps to a step, so faster() and slower() on an off-ladder speed move from
        // its nearest step.
        var best = 0
        var bestGap = abs(LADDER[0] - speed)
        for (i in 1 until LADDER.size) {
            val gap = abs(LADDER[i] - speed)
            // The strict comparison keeps the lower step on a tie. For example, 0.875 is 0.125
            // from both 0.75 and 1.0 and resolves to 0.75.
            if (gap < bestGap) {
                best = i
                bestGap = gap
            }
        }
        return best
    }
}
