/*
 * Serializable per-item watch state; defaults mean unplayed, zero count, zero position, no
 * timestamp.
 */
package com.calrolia.tv.sync

import kotlinx.serialization.Serializable

@Serializable
data class WatchState(
    val played: Boolean = false,
    val playCount: Int = 0,
    val positionTicks: Long = 0L,
    val lastPlayedAtMs: Long? = null,
)
