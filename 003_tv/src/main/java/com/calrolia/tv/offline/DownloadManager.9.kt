package com.calrolia.tv.offline

import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Drives the offline library: takes a title to a playable file on disk and keeps the
 * catalog in step with it.
 */
class DownloadManager(
    private val transport: DownloadTransport,
    private val mediaDir: File,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val log: (String) -> Unit = {},
) {
    companion object

    private val mutex = Mutex()

    /**
     * The live identity. Work that started under an older epoch does not write to the
     * catalog once this has moved on.
     */
    @Volatile
    private var identityEpoch = 0L

    /**
     * Download the subtitle tracks the negotiation advertised, beside the item's copy.
     *
     * A track that fails to download is deleted and skipped; the film is kept without it.
     */
    private suspend fun fetchSubtitles(
        itemId: String,
        negotiated: Negotiation.Ready,
        epoch: Long,
    ) {
        if (negotiated.subtitles.isEmpty()) return

        val fetched = mutableListOf<OfflineSubtitle>()
        for (sub in negotiated.subtitles) {
            val name = "$itemId.${sub.serverIndex}.${sub.codec}"
            val target = File(mediaDir, name)
            // Cancellation is passed on; any other failure only costs this track.
            val outcome = try {
                // Each track is fetched from offset 0 with progress ignored, so a retry starts the
                // file over.
                transport.fetch(sub.url, negotiated.headers, 0L, target) { }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                TransferOutcome.Failed(e.message ?: "the subtitle would not download", true)
            }
            // A transfer that reports end of stream but leaves no file, or an empty one, counts as
            // a failed track.
            if (outcome is TransferOutcome.EndOfStream && target.isFile && target.length() > 0L) {
                fetched.add(
                    OfflineSubtitle(
                        serverIndex = sub.serverIndex,
                        path = name,
                        label = sub.label,
                        language = sub.language,
                        codec = sub.codec,
                        forced = sub.isForced,
                        isDefault = sub.isDefault,
                    )
                )
            } else {
                runCatching { target.delete() }
                log("could not download the ${sub.label} subtitle - the film is fine without it")
            }
        }
        // If no track succeeded, the catalog is left as it was, including any earlier subtitle
        // list.
        if (fetched.isEmpty()) return
        mutex.withLock {
            val catalog = current()
            // The epoch is checked inside the lock, after every file has been written. If the
            // identity moved on, the downloaded files stay on disk but the catalog never names
            // them.
            if (identityEpoch == epoch) {
                val row = catalog.items[itemId]
                if (row != null) {
                    // This replaces the row's whole subtitle list with the tracks fetched in this
                    // run.
                    persist(catalog.copy(items = catalog.items + (itemId to row.copy(subtitles = fetched))))
                    log("kept ${fetched.size} subtitle track(s) beside ${row.name}")
                }
            }
        }
    }

    private suspend fun fail(
        item: OfflineDownload,
        message: String,
        retryable: Boolean,
        epoch: Long,
    ): PumpResult = mutex.withLock {
        val catalog = current()
        // The identity moved on since this pull started.
        if (identityEpoch != epoch) return@withLock movedOn(item)
        // If the row was removed while the pull ran, no failure is recorded.
        val row = catalog.items[item.itemId] ?: return@withLock PumpResult.Idle
        val next = DownloadQueue.afterFailure(row, message, retryable, clock())
        persist(catalog.copy(items = catalog.items + (item.itemId to next)))
        log("${row.name}: $message")
        PumpResult.Failed(item.itemId, message)
    }

    suspend fun progressed(itemId: String, bytes: Long, epoch: Long) {
        // Progress from a pull started under an older epoch must not reach the current catalog.
        mutex.withLock {
            val catalog = current()
            if (identityEpoch == epoch) {
                val row = catalog.items[itemId]
                if (row != null) {
                    // The byte count overwrites the stored one; it is a running total, not a
                    // delta.
                    persist(catalog.copy(items = catalog.items + (itemId to row.copy(downloadedBytes = bytes))))
                }
            }
        }
    }
}
