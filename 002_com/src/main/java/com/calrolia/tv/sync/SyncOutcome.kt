package com.calrolia.tv.sync

/**
 * Outcome of a full owner/scoped sync run.
 */
sealed interface SyncOutcome {
    /**
     * A finished pass, with how many items were merged and written on each side.
     */
    data class Synced(
        val mergedItems: Int, val ownerWrites: Int, val scopedWrites: Int,
        /** True when this pass re-seeded the baseline. */
        val reseeded: Boolean,
    ) : SyncOutcome

    /** Sync is not configured, so there is nothing to sync. */
    data object NotConfigured : SyncOutcome

    /** Another sync pass was already in flight, so this run declined. */
    data object AlreadyRunning : SyncOutcome

    /**
     * The pass did not finish; message describes why.
     */
    data class Failed(val message: String) : SyncOutcome
}
