package com.calrolia.tv.offline

import com.calrolia.tv.source.MediaCatalog
import java.util.concurrent.CancellationException

/**
 * Decorates a [MediaCatalog] so that watched-state marks are journalled in
 * [DownloadManager] **inside** the decorator, not left to each call site.
 * Every other call goes straight to the delegate.
 */
class OfflineWatchJournalCatalog(
    private val delegate: MediaCatalog,
    private val downloads: DownloadManager,
    private val nowMs: () -> Long,
    private val onServerReachable: () -> Unit = {},
    private val log: (String) -> Unit = {},
) : MediaCatalog by delegate {

    override suspend fun markWatched(itemId: String) = journalling(itemId, played = true) {
        delegate.markWatched(itemId)
    }

    override suspend fun markUnwatched(itemId: String) = journalling(itemId, played = false) {
        delegate.markUnwatched(itemId)
    }

    // Inline so the write lambda can call suspend functions.
    private suspend inline fun journalling(itemId: String, played: Boolean, write: () -> Unit) {
        try {
            write()
        } catch (e: CancellationException) {
            // Cancellation is not a server failure. It is rethrown before the Throwable branch so
            // a cancelled write is never journalled as owed.
            throw e
        } catch (t: Throwable) {
            // The mark is journalled without reachedServer, so it stays owed. The error is still
            // rethrown to the caller.
            downloads.recordWatchedFlag(itemId, played, nowMs())
            log("no server for '${if (played) "watched" else "unwatched"}' - it is owed and will be sent")
            throw t
        }
        downloads.recordWatchedFlag(itemId, played, nowMs(), settled = true)
        // Only a successful write proves the server reachable.
        onServerReachable()
    }
}
