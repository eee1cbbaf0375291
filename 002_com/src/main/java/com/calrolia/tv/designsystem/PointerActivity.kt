package com.calrolia.tv.designsystem

import kotlin.time.TimeSource

/**
 * Global pointer-activity clock. Set whenever the mouse actually MOVES (see `trackPointerActivity`).
 *
 * [hoverFocus] reads this to only move focus when the pointer has *recently* moved.
 */
object PointerActivity {
    /**
     * This stays null until the first real move.
     */
    @Volatile private var lastMove: TimeSource.Monotonic.ValueTimeMark? = null

    fun poke() {
        lastMove = TimeSource.Monotonic.markNow()
    }

    /** True if the pointer moved within [ms] milliseconds. */
    fun movedWithin(ms: Long): Boolean {
        // Until the first move, hover never moves focus.
        val last = lastMove ?: return false
        // The check is strict, so a move exactly ms old counts as stale.
        return last.elapsedNow().inWholeMilliseconds < ms
    }
}
