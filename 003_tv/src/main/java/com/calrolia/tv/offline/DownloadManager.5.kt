package com.calrolia.tv.offline

import com.calrolia.tv.remote.EntitlementReading
import java.io.File
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DownloadManager(
    private val log: (String) -> Unit,
    /** Where media and subtitle files live. */
    private val mediaDir: File,
) {
    private val mutex = Mutex()

    /** Set while the current entitlement reading has downloads stood down. */
    @Volatile
    private var standDown = false

    /** Item ids kept from being judged as ordinary transfers while their batch arrives. */
    @Volatile
    private var batchProtect: Set<String> = emptySet()

    /**
     * Start the protection for arriving batch items, replacing whatever was protected before.
     */
    fun protectBatch(itemIds: Set<String>) {
        // Replaces the previous set rather than adding to it.
        batchProtect = itemIds
    }

    /** Release the whole protection. */
    fun releaseBatch() {
        batchProtect = emptySet()
    }

    val protectedBatch: Set<String>
        get() = batchProtect

    /**
     * Once none of the protected ids is queued or running any more, the protection has done its
     * job and dissolves: an id sitting complete or failed is a result to judge.
     */
    private suspend fun settleBatchProtection() {
        val held = batchProtect
        if (held.isEmpty()) return
        val items = catalog().items
        val stillArriving = held.any {
            // An id missing from the catalog counts as no longer arriving.
            items[it]?.state == DownloadState.QUEUED || items[it]?.state == DownloadState.RUNNING
        }
        if (!stillArriving) batchProtect = emptySet()
    }

    suspend fun removeAll() = mutex.withLock {
        val catalog = current()
        // Every file an item owns goes with it.
        for (item in catalog.items.values) {
            for (name in item.ownedFiles()) {
                // A failed delete is ignored so the remaining files still go; the catalog is
                // emptied regardless.
                runCatching { File(mediaDir, name).delete() }
            }
        }
        persist(catalog.copy(items = emptyMap()))
    }

    /**
     * Apply a fresh entitlement reading. The gate's stand-down takes every incomplete item to
     * paused, so a renewal can pick up where it left off.
     *
     * Nothing is deleted: finished copies are kept.
     */
    suspend fun applyEntitlement(reading: EntitlementReading): RevocationAction {
        val action = DownloadGate.onReading(reading)
        // Any action other than a stand-down clears the flag.
        if (action !is RevocationAction.StandDown) {
            standDown = false
            return action
        }
        // The flag is raised before waiting on the mutex, so it is already visible while an
        // earlier catalog operation still holds the lock.
        standDown = true
        mutex.withLock {
            val catalog = current()
            val paused = catalog.items.mapValues { (_, item) ->
                when (item.state) {
                    DownloadState.COMPLETE -> item // finished bytes are the user's; keep
                    else -> item.copy(state = DownloadState.PAUSED)
                }
            }
            // Items already paused compare equal, so a repeated stand-down reading writes nothing
            // and logs nothing.
            if (paused != catalog.items) {
                // This count includes items that were paused before this reading.
                val stopped = paused.values.count { it.state == DownloadState.PAUSED }
                val kept = paused.values.count { it.state == DownloadState.COMPLETE }
                persist(catalog.copy(items = paused))
                log("stood down: the account is no longer unlocked; $stopped paused, $kept finished copies kept, none deleted")
            }
        }
        return action
    }

    companion object
}
