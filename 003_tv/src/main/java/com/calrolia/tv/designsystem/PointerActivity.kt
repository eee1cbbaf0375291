package com.calrolia.tv.designsystem

import kotlin.jvm.Volatile
import kotlin.time.TimeSource

/**
 * App-wide record of the most recent pointer movement, so callers can check whether the pointer
 * moved recently via [movedWithin].
 */
object PointerActivity {
    /**
     * Null until the first poke, so movedWithin is false before any move; volatile so every thread
     * sees the latest mark.
     */
    @Volatile private var lastMove: TimeSource.Monotonic.ValueTimeMark? = null
    /** Note a pointer move. */
    fun poke() { lastMove = TimeSource.Monotonic.markNow() }
    /** True while a poke landed less than [ms] milliseconds ago. */
    fun movedWithin(ms: Long): Boolean =
        lastMove?.let { it.elapsedNow().inWholeMilliseconds < ms } == true
}
