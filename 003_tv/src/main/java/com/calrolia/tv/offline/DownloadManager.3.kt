package com.calrolia.tv.offline

import com.calrolia.tv.data.SubtitleTrack
import java.io.File
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The downloads engine and the one place the on-disk [OfflineCatalog] is read and written.
 *
 * ### Concurrency
 * Download state is a read-modify-write of one catalog, so every mutation runs under [mutex].
 */
class DownloadManager(
    private val isEntitled: suspend () -> Boolean,
    private val settings: suspend () -> DownloadSettings,
    private val clock: () -> Long,
    private val log: (String) -> Unit,
    /** Directory holding downloaded media and subtitle files. */
    private val mediaDir: File,
) {
    /**
     * Mutex is not reentrant, so code holding it must not call another method here that takes it.
     */
    private val mutex = Mutex()

    /** Local subtitle tracks for a downloaded item, resolved to real file URIs. */
    suspend fun localSubtitles(itemId: String): List<SubtitleTrack> = mutex.withLock {
        // An unknown item yields an empty list.
        val offline = current().items[itemId] ?: return@withLock emptyList()
        // Sorting by server index gives a stable track order whatever order the catalog stores
        // them in.
        offline.subtitles.sortedBy { it.serverIndex }.mapNotNull { sub ->
            val file = File(mediaDir, sub.fileName)
            // A missing or zero-length file is dropped, so callers never get a URI that points at
            // nothing.
            if (!file.isFile || file.length() <= 0L) return@mapNotNull null
            SubtitleTrack(
                index = sub.serverIndex,
                url = file.toURI().toString(),
                label = sub.label,
                language = sub.language,
                codec = sub.codec,
                isForced = sub.isForced,
                isDefault = sub.isDefault,
            )
        }
    }

    // ----------------------------------------------------------------------------------------
    // Storage
    // ----------------------------------------------------------------------------------------

    /** Where the library lives, what it costs, and what room the policy leaves. */
    suspend fun storage(): DownloadStorage.StorageAccount = mutex.withLock {
        account(current(), settings())
    }

    // ----------------------------------------------------------------------------------------
    // Enqueue
    // ----------------------------------------------------------------------------------------

    /**
     * Queue [request] for download. Returns once the item is queued, with the copy already on
     * the device, or with the reason it was refused.
     */
    suspend fun request(request: DownloadRequest): RequestOutcome {
        return mutex.withLock {
            // Hard gate: without the entitlement nothing is queued.
            if (!DownloadGate.mayStart(isEntitled())) {
                return@withLock RequestOutcome.Refused(
                    "Downloads are part of watching away from home. Unlock Anywhere to keep copies on " +
                        "this device.",
                )
            }
            val catalog = current()
            val existing = catalog.items[request.itemId]
            when {
                // Queueing the same title twice must not queue it twice.
                existing != null && existing.state == DownloadState.COMPLETE ->
                    return@withLock RequestOutcome.AlreadyHave(existing)
            }

            val config = settings()
            // Refuse up front only when no room is left at all.
            val account = account(catalog, config)
            if (account.remainingBytes <= 0) {
                // Reached only when nothing remains; asking admit for one byte turns that into its
                // own refusal message, and if admit still lets it through the request goes ahead.
                val refusal = DownloadStorage.admit(1L, account)
                if (refusal is DownloadStorage.Admission.Refused) {
                    return@withLock RequestOutcome.Refused(refusal.message)
                }
            }

            // The request's own quality wins; otherwise the configured default.
            val quality = request.quality
                ?: config.defaultQuality

            // An existing entry that isn't complete is requeued rather than rebuilt, so the
            // requested quality and a new queue time apply only to new items.
            val queued = existing?.let { DownloadQueue.requeue(it) }
                ?: OfflineDownload(
                    itemId = request.itemId,
                    name = request.name,
                    seriesName = request.seriesName,
                    seasonNumber = request.seasonNumber,
                    episodeNumber = request.episodeNumber,
                    runtimeMs = request.runtimeMs,
                    quality = quality,
                    queuedAtMs = clock(),
                )
            // Map plus replaces any entry with the same id, keeping one entry per item.
            persist(catalog.copy(items = catalog.items + (queued.itemId to queued)))
            log("queued ${queued.name} (${queued.quality})")

            RequestOutcome.Queued(queued)
        }
    }

}
