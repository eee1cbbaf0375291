package com.calrolia.tv.offline

import java.io.File
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Engine for offline copies: pausing, removing and retention enforcement over
 * the offline catalog.
 *
 * [settings] is re-read on each call that needs it, so a preference change
 * applies without recreating the manager.
 */
class DownloadManager(
    private val mediaDir: File,
    private val settings: suspend () -> DownloadSettings,
    private val log: (String) -> Unit,
) {
    private val mutex = Mutex()

    @Volatile
    private var identityEpoch = 0L

    /** Mark a download that is not yet complete as paused. */
    suspend fun pause(itemId: String) {
        mutex.withLock {
            val catalog = current()
            val item = catalog.items[itemId] ?: return
            // A completed download is left as it is rather than marked paused.
            if (item.state == DownloadState.COMPLETE) return
            persist(catalog.copy(items = catalog.items + (itemId to item.copy(state = DownloadState.PAUSED))))
        }
    }

    suspend fun remove(itemId: String): Boolean = mutex.withLock { removeLocked(current(), itemId) }

    /** Removes the item only while the identity epoch still equals [epoch]. */
    private suspend fun removeIfSameWorld(itemId: String, epoch: Long): Boolean = mutex.withLock {
        val catalog = current()
        epoch == identityEpoch && removeLocked(catalog, itemId)
    }

    private fun removeLocked(
        catalog: OfflineCatalog,
        itemId: String,
    ): Boolean {
        val stored = catalog.items[itemId] ?: return false
        // A failed file delete is ignored; the catalog entry is dropped regardless.
        stored.ownedFiles().forEach { name -> runCatching { File(mediaDir, name).delete() } }
        persist(catalog.copy(items = catalog.items - itemId))
        log("removed ${stored.name}")
        return true
    }

    /** Enforce keepLastEpisodes, skipping ids in [protect]; returns the removed ids. */
    suspend fun applyRetention(protect: Set<String>): List<String> {
        // A null setting turns retention off; nothing is read or removed.
        val keep = settings().keepLastEpisodes ?: return emptyList()
        // The candidates and the epoch snapshot are taken under one lock, so both describe the
        // same catalog.
        val (doomed, epoch) = mutex.withLock {
            val catalog = current()
            DownloadAutoCleanup.keepLastEpisodes(evictionCandidates(catalog, ""), keep)
                .filterNot { it in protect } to identityEpoch
        }
        // Each id is removed under its own lock, and only while the identity epoch still matches
        // the one captured at selection; once it differs, the remaining ids are skipped and left
        // out of the result.
        val removed = doomed.filter { removeIfSameWorld(it, epoch) }
        removed.forEach { log("removed an older episode - you asked to keep only the last $keep") }
        return removed
    }

    companion object
}
