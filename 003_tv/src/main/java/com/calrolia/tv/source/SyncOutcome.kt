package com.calrolia.tv.source

/** What one sync attempt did. */
sealed interface SyncOutcome {
    /** Cloud sync is not configured. */
    data object NotConfigured : SyncOutcome

    /** Another run was already in progress, so this attempt did nothing. */
    data object AlreadyRunning : SyncOutcome

    /**
     * A run finished: [mergedItems] merged entries, [ownerWrites] and [scopedWrites] writes, and
     * [reseeded] whether the run re-baselined.
     */
    data class Synced(
        val mergedItems: Int,
        val ownerWrites: Int,
        val scopedWrites: Int,
        val reseeded: Boolean,
    ) : SyncOutcome

    /** The run failed with [message]. */
    data class Failed(val message: String) : SyncOutcome
}
