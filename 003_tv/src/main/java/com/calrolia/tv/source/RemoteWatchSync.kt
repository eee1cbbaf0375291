package com.calrolia.tv.source

import kotlinx.coroutines.flow.StateFlow

/**
 * The user-data cloud sync port. It lets callers run one confirming sync (for example when
 * pairing completes) and clear the per-server baseline without depending on the sync service.
 */
interface RemoteWatchSync {
    /** Run one sync and wait for it to finish. */
    suspend fun syncNow(): SyncOutcome

    /** Like [syncNow], but the wait is bounded by [timeoutMs]. */
    suspend fun syncAwaitingTurn(timeoutMs: Long = PAIRING_SYNC_TIMEOUT_MS): SyncOutcome

    /**
     * Holds the default wait for [syncAwaitingTurn], so callers that pass no timeout share one
     * bound: 20_000 ms is 20 seconds.
     */
    companion object {
        /** How long pairing may spend settling cloud sync before moving on. */
        const val PAIRING_SYNC_TIMEOUT_MS = 20_000L
    }

    /** Ask for a sync without waiting for it. */
    fun requestSync()

    /** Whether cloud sync is configured. */
    suspend fun isConfigured(): Boolean

    /** The time of the last finished sync, in milliseconds; null before the first. */
    val lastSyncedAtMs: StateFlow<Long?>

    /** Drop the per-server sync baseline. */
    suspend fun clearBaseline()

    /** Start the sync. */
    fun start()
}
