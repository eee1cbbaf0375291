package com.calrolia.tv.photos

import kotlin.random.Random

/**
 * Plain value class, not Compose state. The plan is a full permutation of 0 until count, computed once
 * up front (with the start reel first where it applies), so stepping always walks the same cached order.
 */
class SlideshowPlan private constructor(
    val order: SlideshowOrder,
    private val sequence: List<Int>,
) {
    val size: Int get() = sequence.size

    /** Reel index at [position]; wraps in either direction so callers can step without bounds checks. */
    fun at(position: Int): Int = if (sequence.isEmpty()) {
        0
    } else {
        // Kotlin % keeps the dividend's sign, so add size and reduce again: size 5, position -1
        // gives 4, the last entry.
        sequence[((position % sequence.size) + sequence.size) % sequence.size]
    }

    /** Position of [reelIndex] in the sequence, or -1 if absent. */
    fun positionOf(reelIndex: Int): Int = sequence.indexOf(reelIndex)

    /** Next reel (forward) after [reelIndex]; falls back to the first reel when [reelIndex] itself is
     * absent from the sequence. */
    fun after(reelIndex: Int): Int {
        if (sequence.isEmpty()) return 0
        val position = positionOf(reelIndex)
        // An unknown reel restarts at the first entry; the last reel wraps to the first.
        return if (position < 0) sequence[0] else at(position + 1)
    }

    /** Previous reel (backward) before [reelIndex]; falls back to the first reel when [reelIndex] itself
     * is absent from the sequence. */
    fun before(reelIndex: Int): Int {
        if (sequence.isEmpty()) return 0
        val position = positionOf(reelIndex)
        return if (position < 0) sequence[0] else at(position - 1)
    }

    fun sequence(): List<Int> = sequence

    companion object {
        /**
         * Builds the plan for [count] reels starting at [startAt] (clamped into range).
         * [WallOrder]: [0, 1, 2, …, count-1], ignoring [startAt]'s position in the wall. [Shuffled]: a
         * seeded permutation with [startAt] forced to position 0 — the rest of the reels are shuffled by
         * [seed], so the same seed gives the same order.
         */
        fun of(order: SlideshowOrder, count: Int, startAt: Int, seed: Long): SlideshowPlan {
            // Zero or negative count gives an empty plan; at, after and before then return 0.
            if (count <= 0) return SlideshowPlan(order, emptyList())
            // An out-of-range start is clamped, e.g. count 4 and startAt 9 give 3.
            val start = startAt.coerceIn(0, count - 1)
            val sequence = when (order) {
                SlideshowOrder.WallOrder -> (0 until count).toList()
                SlideshowOrder.Shuffled -> {
                    // Excluding start avoids a duplicate; the same seed always gives the same
                    // order.
                    val rest = (0 until count).filter { it != start }.shuffled(Random(seed))
                    listOf(start) + rest
                }
            }
            return SlideshowPlan(order, sequence)
        }
    }
}
