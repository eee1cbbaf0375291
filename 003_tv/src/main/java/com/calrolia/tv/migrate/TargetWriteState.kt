package com.calrolia.tv.migrate

/**
 * The state a write to a target item will carry, taken from a [WatchPlan].
 */
data class TargetWriteState(
    val played: Boolean,
    val playCount: Int,
    val positionTicks: Long,
    val lastPlayedAtEpochSeconds: Long?,
)
