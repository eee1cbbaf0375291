package com.calrolia.tv.offline

import com.calrolia.tv.sync.WatchState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Offline-library state. */
class DownloadManager internal constructor(
    private val store: OfflineCatalogStore,
    /** The active identity, asked for each time the catalog is needed. */
    private val identity: suspend () -> OfflineIdentity,
    /** Sink for diagnostic messages. */
    private val log: (String) -> Unit = {},
) {
    companion object

    private var loaded: OfflineCatalog? = null
    private val mutex = Mutex()

    /** Bumped each time the active identity changes. */
    @Volatile
    internal var identityEpoch: Long = 0L

    // This empty placeholder is shown until the first load publishes a real catalog.
    private val _state = MutableStateFlow(OfflineCatalog.empty("", ""))
    val state: StateFlow<OfflineCatalog> = _state

    /** The watch records of the current catalog that are still pending. */
    suspend fun pendingReports(): Map<String, OfflineWatchRecord> = mutex.withLock {
        current().pendingReports
    }

    /**
     * The recorded position for [itemId] in milliseconds, or 0 when nothing is
     * pending for it.
     */
    suspend fun resumePositionMs(itemId: String): Long = mutex.withLock {
        // Ten thousand ticks make one millisecond, and the division truncates: 50_000_000 ticks
        // give 5_000 ms, and 9_999 ticks give 0.
        current().pendingReports[itemId]?.let { it.recorded.positionTicks / 10_000L } ?: 0L
    }

    /**
     * Records the agreed state for each settled item of [plan], skipping items whose
     * planned server write is not in [written].
     */
    suspend fun settleReports(plan: OfflineSyncPlan, written: Set<String>) = mutex.withLock {
        val catalog = current()
        val pending = catalog.pendingReports.toMutableMap()
        for ((id, outcome) in plan.settled) {
            // A planned server write that was not confirmed keeps its pending record as it was.
            if (id in plan.serverWrites && id !in written) continue
            // The agreed state becomes both the recorded value and the baseline.
            pending[id] = OfflineWatchRecord(outcome, outcome)
        }
        // Settled records equal their baseline, so they stay only while the item is in the
        // catalog, played or has a position.
        persist(catalog.copy(pendingReports = prunedPending(catalog, pending)))
    }

    /**
     * Stores the given server watch state as both the recorded value and the
     * baseline of each updated item.
     */
    suspend fun applyServerState(updates: Map<String, WatchState>) = mutex.withLock {
        // Returning before current() means an empty update neither loads the catalog nor switches
        // identity.
        if (updates.isEmpty()) return@withLock
        val catalog = current()
        val pending = catalog.pendingReports.toMutableMap()
        for ((id, state) in updates) {
            pending[id] = OfflineWatchRecord(state, state)
        }
        persist(catalog.copy(pendingReports = prunedPending(catalog, pending)))
    }

    /**
     * Drops records that carry nothing to report: unchanged from the baseline,
     * for an item no longer in the catalog, not played and with no position.
     */
    private fun prunedPending(
        catalog: OfflineCatalog,
        pending: Map<String, OfflineWatchRecord>,
    ): Map<String, OfflineWatchRecord> = pending.filter { (itemId, record) ->
        record.recorded != record.baseline ||
            catalog.items.containsKey(itemId) ||
            record.recorded.played ||
            record.recorded.positionTicks > 0
    }

    // Every caller holds the mutex, because this reads and replaces the loaded catalog and bumps
    // the epoch.
    private suspend fun current(): OfflineCatalog {
        val id = identity()
        loaded?.let {
            if (it.serverId == id.serverId && it.userId == id.userId) return it
            // The active identity changed: switch the loaded catalog over to it.
            identityEpoch += 1
            log("this device's profile changed - its downloads are kept and hidden, and the new profile's are shown")
            val switched = reconcile(switchIdentity(it, id))
            persist(switched)
            return switched
        }
        val read = store.read()
        val stored = (read as? OfflineCatalogStore.Read.Found)?.catalog
        val catalog = when {
            read is OfflineCatalogStore.Read.Unreadable -> recoverUnreadable(read, id)
            stored == null -> OfflineCatalog.empty(id.serverId, id.userId)
            stored.isFor(id.serverId, id.userId) -> stored
            else -> switchIdentity(stored, id)
        }
        val reconciled = reconcile(catalog)
        loaded = reconciled
        _state.value = reconciled
        // A write happens only when switching or reconciling changed what was read. An unreadable
        // read leaves stored null, so its recovered catalog is always saved.
        if (reconciled != stored) store.save(reconciled)
        return reconciled
    }

}
