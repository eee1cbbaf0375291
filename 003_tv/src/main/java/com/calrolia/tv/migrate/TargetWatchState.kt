package com.calrolia.tv.migrate

/**
 * Current watch state of an item on the target server: played flag,
 * resume position in milliseconds, play count and last played time as
 * epoch seconds.
 */
data class TargetWatchState(
    val played: Boolean = false,
    val positionMs: Long = 0L,
    val playCount: Int = 0,
    val lastPlayedAtEpochSeconds: Long? = null,
) {
    /**
     * A played flag alone counts as state, even with zero position and play count.
     */
    val hasAnyState: Boolean get() = played || positionMs > 0L || playCount > 0
}
