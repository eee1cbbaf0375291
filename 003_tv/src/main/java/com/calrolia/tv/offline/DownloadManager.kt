package com.calrolia.tv.offline

import com.calrolia.tv.data.SubtitleTrack
import com.calrolia.tv.model.MediaCard
import com.calrolia.tv.model.MediaDetail
import com.calrolia.tv.remote.EntitlementReading
import com.calrolia.tv.sync.WatchState
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** Builds a download request from a detail page. */
internal fun MediaDetail.asDownloadRequest(
    itemId: String = id,
    quality: DownloadQuality? = null,
): DownloadRequest =
    DownloadRequest(
        itemId = itemId,
        name = displayLabel,
        seriesName = seriesName,
        seasonNumber = seasonNumber,
        episodeNumber = episodeNumber,
        runtimeMs = runtimeMs,
        quality = quality,
    )

/** Builds a download request from a card; the runtime is the music duration,
 * or 0 when the card carries no music info. */
internal fun MediaCard.asDownloadRequest(
    itemId: String = id,
    quality: DownloadQuality? = null,
    seriesFallback: String? = null,
): DownloadRequest =
    DownloadRequest(
        itemId = itemId,
        name = displayLabel,
        seriesName = seriesName ?: seriesFallback,
        seasonNumber = seasonNumber,
        episodeNumber = episodeNumber,
        runtimeMs = music?.durationMs ?: 0L,
        quality = quality,
    )

/** Rebuilds the request an existing download was made from. */
internal fun OfflineDownload.asDownloadRequest(): DownloadRequest =
    DownloadRequest(
        itemId = itemId,
        name = name,
        seriesName = seriesName,
        seasonNumber = seasonNumber,
        episodeNumber = episodeNumber,
        runtimeMs = runtimeMs,
        quality = quality,
    )

// --- The seams -------------------------------------------------------------------------------

/**
 * How the manager asks the server for a copy.
 */
fun interface DownloadSource {
    suspend fun negotiate(itemId: String, quality: DownloadQuality): Negotiation
}

// --- The manager ----------------------------------------------------------------------------

/**
 * The downloads engine and the one place the on-disk [OfflineCatalog] is read and written.
 * Drives the offline library: takes a title to a playable file on disk and keeps the
 * catalog in step with it.
 *
 * ### Concurrency
 * Download state is a read-modify-write of one catalog, so every mutation runs under [mutex].
 *
 * The default reserveBytes of 2,147,483,648 is 2 GiB.
 */
class DownloadManager(
    private val root: File,
    private val source: DownloadSource,
    private val transport: DownloadTransport,
    private val identity: suspend () -> OfflineIdentity,
    private val isEntitled: suspend () -> Boolean,
    private val settings: suspend () -> DownloadSettings = { DownloadSettings() },
    // Injected so the storage guards and the clock can be replaced.
    internal val freeSpaceBytes: () -> Long = { root.usableSpace },
    private val reserveBytes: Long = 2_147_483_648L,
    private val networkAllows: suspend () -> Boolean = { true },
    internal val clock: () -> Long = { System.currentTimeMillis() },
    // Every line this manager writes goes through here.
    private val log: (String) -> Unit = { },
    // Commits the assembled partial into the final media file.
    private val renamePart: (File, File) -> Boolean = { part, target -> part.renameTo(target) },
    // The copy used when the rename cannot commit the partial.
    private val copyPart: (File, File) -> Unit = { part, target -> part.copyTo(target) },
) {
    // Every read of the catalog takes this lock, so readers never see it while another call is
    // changing it.
    private val mutex = Mutex()
    private val store = OfflineCatalogStore(File(root, CATALOG_FILE))
    private val mediaDir = File(root, MEDIA_DIR)
    private var loaded: OfflineCatalog? = null
    // Set when the manager stands down.
    @Volatile internal var standDown = false
    // Replaced wholesale rather than edited, so a concurrent read sees one coherent snapshot.
    @Volatile private var batchProtect: Set<String> = emptySet()
    @Volatile internal var identityEpoch: Long = 0L
    // Starts as an empty catalog, so collectors get a value before anything is read from disk.
    private val _state = MutableStateFlow(OfflineCatalog())
    val state: StateFlow<OfflineCatalog> = _state.asStateFlow()

    /** The root folder of the downloads. */
    val folder: File get() = root

    suspend fun catalog(): OfflineCatalog = mutex.withLock { current() }

    /**
     * The completed file on disk for [itemId], or null unless its record is COMPLETE and
     * the file is present and non-empty.
     */
    suspend fun completedFile(itemId: String): File? = mutex.withLock {
        val record = current().items[itemId] ?: return@withLock null
        // Only COMPLETE records count, even when a partial file already sits at the same path.
        if (record.state != DownloadState.COMPLETE) return@withLock null
        val file = File(mediaDir, record.fileName())
        // A zero-length file counts as missing, so an empty or truncated leftover is never handed
        // out as playable.
        file.takeIf { it.isFile && it.length() > 0 }
    }

    /** The record for [itemId], or null when there is none. */
    suspend fun entry(itemId: String): OfflineDownload? = mutex.withLock { current().items[itemId] }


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
                serverIndex = sub.serverIndex,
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
                    requestedAtMs = clock(),
                )
            // Map plus replaces any entry with the same id, keeping one entry per item.
            persist(catalog.copy(items = catalog.items + (queued.itemId to queued)))
            log("queued ${queued.name} (${queued.quality})")

            RequestOutcome.Queued(queued)
        }
    }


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
        if (!stillArriving && batchProtect === held) batchProtect = emptySet()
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


    /**
     * Picks the next queued download, marks it running and transfers it. When nothing may
     * start, reports why through [blockedOrIdle].
     */
    suspend fun pump(): PumpResult {
        val picked = mutex.withLock {
            if (!DownloadGate.mayStart(isEntitled())) return@withLock null
            if (!networkAllows()) return@withLock null
            val catalog = current()
            val next = DownloadQueue.next(catalog.items.values, clock()) ?: return@withLock null
            // Mark it running before releasing the lock so a concurrent pump cannot pick the same
            // item.
            persist(
                catalog.copy(
                    items = catalog.items + (next.itemId to next.copy(state = DownloadState.RUNNING))
                )
            )
            // Capture the epoch under the same lock as the pick, so the cancel path can tell
            // whether the identity changed since.
            next to identityEpoch
        } ?: return blockedOrIdle()
        val (item, epoch) = picked
        return try {
            transfer(item, epoch)
        } catch (e: CancellationException) {
            // Put a cancelled transfer back in the queue, unless the identity changed meanwhile.
            withContext(NonCancellable) {
                // The coroutine is already cancelled, so without NonCancellable this suspending
                // lock would throw at once and the item would stay running.
                mutex.withLock {
                    val catalog = current()
                    if (identityEpoch == epoch) {
                        catalog.items[item.itemId]?.let {
                            // Only a still-running entry is requeued; any other state was set by
                            // someone else and is kept.
                            if (it.state == DownloadState.RUNNING) {
                                persist(
                                    catalog.copy(
                                        items = catalog.items +
                                            (it.itemId to it.copy(state = DownloadState.QUEUED))
                                    )
                                )
                            }
                        }
                    }
                }
            }
            // Rethrow so callers still see the cancellation.
            throw e
        }
    }

    /**
     * Pumps until the queue is idle or blocked, or [max] downloads have been handled.
     * Returns how many completed.
     */
    suspend fun runQueue(max: Int = Int.MAX_VALUE): Int {
        var completed = 0
        var handled = 0
        // A max of zero or less returns 0 without pumping. Failed and stopped downloads count
        // toward max.
        while (handled < max) {
            val done = when (pump()) {
                is PumpResult.Completed -> {
                    completed++
                    handled++
                    false
                }
                is PumpResult.Failed -> {
                    handled++
                    false
                }
                is PumpResult.Stopped -> {
                    handled++
                    false
                }
                PumpResult.Idle, is PumpResult.Blocked -> true
            }
            if (done) return completed
        }
        return completed
    }

    private suspend fun blockedOrIdle(): PumpResult {
        // These checks run outside the lock, so the reported reason reflects the current state,
        // not necessarily what stopped the pick.
        val entitled = isEntitled()
        if (!entitled) {
            return PumpResult.Blocked(
                "New downloads are paused because this device is no longer unlocked. What you have already downloaded stays on this device and still plays."
            )
        }
        if (!networkAllows()) {
            return PumpResult.Blocked(
                "Downloads are set to Wi-Fi only. They will continue when this device is back on Wi-Fi."
            )
        }
        return PumpResult.Idle
    }

    private suspend fun transfer(item: OfflineDownload, epoch: Long): PumpResult {
        val negotiated = when (val n = source.negotiate(item.itemId, item.quality)) {
            is Negotiation.Ready -> n
            is Negotiation.Refused -> return fail(item, n.message, n.retryable, epoch)
        }
        // A plan that cannot resume is fetched whole, so there is nothing to ask the server first.
        val probe = if (!negotiated.plan.resumable) {
            // A total of -1 makes the size fall back to the plan's estimate, and no range support
            // means any partial file is restarted.
            TransferProbe(ok = true, totalBytes = -1L, rangesSupported = false)
        } else {
            transport.probe(negotiated.url, negotiated.headers)
        }
        if (!probe.ok) {
            return fail(item, probe.message ?: "Your server did not answer.", probe.retryable, epoch)
        }
        val part = File(mediaDir, item.partName())
        val onDisk = if (part.isFile) part.length() else 0L
        val expected = if (probe.totalBytes > 0L) probe.totalBytes else negotiated.plan.estimatedBytes
        // Counts as finished only when the partial file already matches the server's stated size
        // and the recorded expected size is unknown or agrees with it, so a file of the right
        // length from a changed server copy is not kept.
        val alreadyComplete = negotiated.plan.resumable &&
            probe.rangesSupported &&
            probe.totalBytes > 0L &&
            onDisk == probe.totalBytes &&
            (item.expectedBytes == 0L || item.expectedBytes == probe.totalBytes)
        if (alreadyComplete) {
            log("${item.name} is already here in full - moving it into place rather than fetching it again")
            return finished(item, part, probe, negotiated, epoch)
        }
        // Resumes only when ranges are accepted, something is on disk and short of the total (or
        // the total is unknown), and the recorded size matches the server's. Otherwise the fetch
        // starts at zero and the partial file is overwritten.
        val resuming = negotiated.plan.resumable &&
            probe.rangesSupported &&
            onDisk > 0L &&
            (probe.totalBytes <= 0L || onDisk < probe.totalBytes) &&
            (item.expectedBytes == 0L || probe.totalBytes <= 0L || item.expectedBytes == probe.totalBytes)
        val from = if (resuming) onDisk else 0L
        if (!resuming && onDisk > 0L) {
            log(
                "restarting ${item.name}: " +
                    if (!probe.rangesSupported) "this copy cannot be continued" else "the copy on the server changed",
            )
        }
        val config = settings()
        // Bytes still to come, e.g. a total of 500 with 200 on disk gives 300. When only the
        // estimate is known, the partial file can be larger than it, so the result is clamped to
        // zero.
        val need = ((if (probe.totalBytes > 0L) probe.totalBytes else expected) - from).coerceAtLeast(0L)

        // Measuring and admitting happen under one lock, after checking the identity. A null
        // result means the identity changed, and nothing is written.
        val (admissionAccount, admission) = mutex.withLock {
            val catalog = current()
            if (identityEpoch != epoch) {
                null
            } else {
                val measured = account(catalog, config)
                measured to DownloadStorage.admit(
                    need,
                    measured,
                    evictionCandidates(catalog, item.itemId),
                    config.deleteWatched,
                )
            }
        } ?: return movedOn(item)

        when (admission) {
            is DownloadStorage.Admission.Refused -> return fail(item, admission.message, false, epoch)
            is DownloadStorage.Admission.AllowedAfterEvicting -> for (id in admission.itemIds) {
                if (removeIfSameWorld(id, epoch)) {
                    log("made room by removing a watched download")
                }
            }
            DownloadStorage.Admission.Allowed -> Unit
        }

        // Uses the account measured before any eviction above. The check below counts only bytes
        // added in this attempt.
        val ceiling = DownloadStorage.ceilingFor(admissionAccount, need)
        mutex.withLock {
            val catalog = current()
            if (identityEpoch == epoch) {
                val row = catalog.items[item.itemId]
                if (row != null) {
                    // An existing runtime is kept; the negotiated one only fills a missing value.
                    persist(
                        catalog.copy(
                            items = catalog.items + (
                                item.itemId to row.copy(
                                    runtimeMs = if (row.runtimeMs > 0L) row.runtimeMs else negotiated.runtimeMs,
                                    route = negotiated.plan.route,
                                    container = negotiated.plan.container,
                                    state = DownloadState.RUNNING,
                                    expectedBytes = if (probe.totalBytes > 0L) probe.totalBytes else expected,
                                    bytesOnDisk = from,
                                    lastError = null,
                                )
                            ),
                        ),
                    )
                }
            }
        }

        val lastPersistAtMs = Ref.LongRef().apply { element = clock() }
        val latest = Ref.LongRef().apply { element = from }
        // Which of the two stand-down reasons ended the attempt, if either did.
        var stoodDown = false
        var identityMoved = false
        val outcome = try {
            // The progress callback throws to stop the fetch mid-transfer when the manager stands
            // down, the identity changes or the ceiling is breached.
            transport.fetch(negotiated.url, negotiated.headers, from, part) { bytes ->
                transferOutcome(latest, this, epoch, lastPersistAtMs, ceiling, from, item, bytes)
            }
        } catch (down: StoodDown) {
            stoodDown = true
            TransferOutcome.Failed(
                "New downloads are paused because this device is no longer unlocked. What you have already downloaded stays on this device and still plays.",
                false,
            )
        } catch (moved: IdentityMoved) {
            identityMoved = true
            TransferOutcome.Failed(
                "This download belongs to another profile on this device. It is kept, and it continues when that profile is back.",
                true,
            )
        } catch (e: OverCeiling) {
            TransferOutcome.Failed(e.message, false)
        }

        // Checked again without an exception, because the identity can change after the last
        // progress callback.
        if (identityMoved || identityEpoch != epoch) {
            return movedOn(item)
        }
        // A stand-down pauses rather than fails, and keeps the last reported byte count so the
        // item is not retried as an error.
        if (stoodDown) {
            mutex.withLock {
                val catalog = current()
                if (identityEpoch == epoch) {
                    catalog.items[item.itemId]?.let {
                        persist(
                            catalog.copy(
                                items = catalog.items + (
                                    item.itemId to it.copy(
                                        state = DownloadState.PAUSED,
                                        bytesOnDisk = latest.element,
                                    )
                                ),
                            ),
                        )
                    }
                }
            }
            return PumpResult.Stopped(
                item.itemId,
                "New downloads are paused because this device is no longer unlocked. What you have already downloaded stays on this device and still plays.",
            )
        }
        return when (outcome) {
            is TransferOutcome.Failed -> {
                // Records the real file length, not the last callback value, so the next attempt
                // resumes from what is actually on disk.
                progressed(item.itemId, if (part.isFile) part.length() else 0L, epoch)
                fail(item, outcome.message, outcome.retryable, epoch)
            }
            TransferOutcome.EndOfStream -> finished(item, part, probe, negotiated, epoch)
        }
    }

    /** The profile changed while this item was downloading: the item is kept and the transfer stops. */
    private fun movedOn(item: OfflineDownload): PumpResult {
        log("${item.name}: kept for the profile it was downloading for, and it continues when that profile is back")
        return PumpResult.Stopped(
            item.itemId,
            "This download belongs to another profile on this device. It " +
                "is kept, and it continues when that profile is back.",
        )
    }

    /**
     * Saves a finished transfer; when it completed, fetches its subtitles and applies
     * retention, then settles the job's protection.
     */
    @Suppress("TooGenericExceptionCaught")
    private suspend fun finished(
        item: OfflineDownload,
        part: File,
        probe: TransferProbe,
        negotiated: Negotiation.Ready,
        epoch: Long,
    ): PumpResult {
        val done = complete(item, part, probe, epoch)
        if (done !is PumpResult.Completed) return done
        fetchSubtitles(item.itemId, negotiated, epoch)
        // Retention spares the running job's episodes and this item, and runs only while the
        // profile is unchanged.
        if (identityEpoch == epoch) applyRetention(batchProtect + item.itemId)
        // Protection is settled even when the profile changed.
        settleBatchProtection()
        return done
    }

    private suspend fun complete(item: OfflineDownload, part: File, probe: TransferProbe, epoch: Long): PumpResult {
        val bytes = if (part.isFile) part.length() else 0L
        // A total of zero or less means the size is unknown, so only the empty check below
        // applies. With totalBytes 1000 and a 600-byte part, 600 is recorded as progress and the
        // failure is retryable.
        if (probe.totalBytes > 0 && bytes < probe.totalBytes) {
            progressed(item.itemId, bytes, epoch)
            return fail(item, "The download stopped before it finished.", retryable = true, epoch)
        }
        if (bytes <= 0) return fail(item, "Your server sent an empty file.", retryable = true, epoch)
        return mutex.withLock {
            val catalog = current()
            // The epoch is checked under the lock so a profile change cannot interleave with
            // moving the file or writing the catalog.
            if (identityEpoch != epoch) return movedOn(item)
            // An item removed from the catalog ends as Idle, and the part is left untouched.
            val row = catalog.items[item.itemId] ?: return PumpResult.Idle
            val finalFile = File(mediaDir, row.fileName())
            // The final path is cleared first so the rename or copy lands on an empty path.
            runCatching { if (finalFile.exists()) finalFile.delete() }
            // A rename that throws counts as not moved and falls back to copying.
            val moved = runCatching { renamePart(part, finalFile) }.getOrDefault(false)
            if (!moved) {
                // A copy counts only when the final file's length equals the byte count measured
                // from the part.
                val copied = runCatching { copyPart(part, finalFile) }.isSuccess &&
                    finalFile.isFile && finalFile.length() == bytes
                if (!copied) {
                    runCatching { finalFile.delete() }
                    return completeNotSaved(row, bytes, catalog, item)
                }
                // The part is deleted only after the copy is verified.
                runCatching { part.delete() }
            }
            // A missing or empty final file is not recorded as complete.
            if (!finalFile.isFile || finalFile.length() <= 0L) {
                return completeNotSaved(row, bytes, catalog, item)
            }
            persist(
                catalog.copy(
                    items =
                        catalog.items +
                            (
                                item.itemId to row.copy(
                                    state = DownloadState.COMPLETE,
                                    expectedBytes = if (row.expectedBytes > 0) row.expectedBytes else finalFile.length(),
                                    bytesOnDisk = finalFile.length(),
                                    completedAtMs = clock(),
                                    attempts = 0,
                                    nextAttemptAtMs = 0L,
                                    lastError = null,
                                )
                            ),
                ),
            )
            log("downloaded ${row.name} (${finalFile.length()} bytes)")
            PumpResult.Completed(item.itemId)
        }
    }

    /**
     * The transfer finished but the file could not be put in its final place. The part stays
     * where it is, with its byte count, and the item goes back to the queue to try again, so a
     * finished transfer is never recorded as playable without its file. Called with [mutex] held.
     */
    private fun completeNotSaved(
        row: OfflineDownload,
        bytes: Long,
        catalog: OfflineCatalog,
        item: OfflineDownload,
    ): PumpResult {
        val message = "Calrolia could not save the finished download on this device."
        val next = DownloadQueue.afterFailure(row.copy(bytesOnDisk = bytes), message, retryable = true, clock())
        persist(catalog.copy(items = catalog.items + (item.itemId to next)))
        log("${row.name}: $message")
        return PumpResult.Failed(item.itemId, message)
    }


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
                        fileName = name,
                        label = sub.label,
                        language = sub.language,
                        codec = sub.codec,
                        isForced = sub.isForced,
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
                    persist(catalog.copy(items = catalog.items + (itemId to row.copy(bytesOnDisk = bytes))))
                }
            }
        }
    }


  suspend fun recordProgress(itemId: String, positionMs: Long, runtimeMs: Long, atMs: Long) {
    // Each update is read-modify-write on the whole catalog, so the lock keeps concurrent reports
    // from overwriting each other.
    mutex.withLock {
      val catalog = current()
      val previous = catalog.pendingReports[itemId]
      // Fall back to the catalogued runtime when the player didn't report one.
      val runtime = if (runtimeMs > 0L) runtimeMs else catalog.items[itemId]?.runtimeMs ?: 0L
      val record = OfflineWatchLog.record(previous, positionMs, runtime, atMs)
      persist(catalog.copy(pendingReports = catalog.pendingReports + (itemId to record)))
    }
  }

  suspend fun recordWatchedFlag(itemId: String, played: Boolean, atMs: Long, settled: Boolean = false) {
    mutex.withLock {
      val catalog = current()
      val record = OfflineWatchLog.recordWatchedFlag(catalog.pendingReports[itemId], played, atMs, settled)
      persist(catalog.copy(pendingReports = catalog.pendingReports + (itemId to record)))
    }
  }

  /**
   * The last field is true only when both ids are known.
   */
  suspend fun parkedSets(): List<ParkedSet> = mutex.withLock {
    current().parked.map {
      ParkedSet(
        it.serverId,
        it.userId,
        it.completedCount(),
        it.completedBytes(),
        it.serverId != null && it.userId != null,
      )
    }
  }

  suspend fun forgetParked(serverId: String?, userId: String?): Int = mutex.withLock {
    val catalog = current()
    // Ids compare exactly, so a null id only matches a null id; no match returns 0.
    catalog.parked.firstOrNull { it.serverId == serverId && it.userId == userId }?.let { set ->
      val dir = parkedDir(serverId, userId)
      // Collected before deleting so a file shared with a current download is kept in the media
      // dir.
      val active = catalog.items.values.flatMap { it.ownedFiles() }.toSet()
      for (name in set.ownedFiles()) {
        runCatching { File(dir, name).delete() }
        // Files still owned by an active download stay in the media dir.
        if (name !in active) {
          runCatching { File(mediaDir, name).delete() }
        }
      }
      // Only succeeds if the directory is already empty; a failure is ignored.
      runCatching { dir.delete() }
      val count = set.completedCount()
      persist(catalog.copy(parked = catalog.parked - set))
      log("let go of $count download(s) kept for another server, at the customer's word")
      count
    } ?: 0
  }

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



    /**
     * The downloads list could not be read. The unreadable file is quarantined, and the
     * files found on disk are grouped by item and kept as a parked list without an
     * identity rather than deleted.
     */
    private fun recoverUnreadable(
        read: OfflineCatalogStore.Read.Unreadable,
        id: OfflineIdentity,
    ): OfflineCatalog {
        // The file is quarantined before the folder is scanned; a null result leaves the file's
        // name out of the log.
        val kept = store.quarantine(clock())
        log(
            "the downloads list could not be read (${read.why}); " +
                "every copy is kept and nothing is deleted" +
                (kept?.let { " - the unreadable list is kept as ${it.name}" } ?: ""),
        )

        mediaDir.mkdirs()
        val strays = mediaDir.listFiles()?.filter { it.isFile }.orEmpty()
        if (strays.isEmpty()) return OfflineCatalog.empty(id.serverId, id.userId)

        val rows = LinkedHashMap<String, OfflineDownload>()
        // The item id is the name up to the first dot, so "abc.mkv", "abc.part" and "abc.2.srt"
        // all group under "abc".
        strays.groupBy { it.name.substringBefore('.') }.forEach { (itemId, files) ->
            // The largest file that is neither a partial download nor a sidecar is the film.
            val film = files
                .filter { !it.name.endsWith(".part") && !isSidecarName(it.name) }
                .maxByOrNull { it.length() }
            val part = files.firstOrNull { it.name == "$itemId.part" }
            rows[itemId] = OfflineDownload(
                itemId = itemId,
                name = "Recovered download",
                container = film?.name?.substringAfter('.') ?: "mkv",
                state = if (film != null) DownloadState.COMPLETE else DownloadState.PAUSED,
                bytesOnDisk = film?.length() ?: part?.length() ?: 0L,
                subtitles = files
                    .filter { it != film && it != part }
                    .map { file ->
                        OfflineSubtitle(
                            serverIndex = file.name.substringAfter('.')
                                .substringBefore('.')
                                .toIntOrNull() ?: 0,
                            fileName = file.name,
                            label = "Recovered download",
                        )
                    },
            )
        }
        val stranded = ParkedDownloads(serverId = null, userId = null, items = rows)
        return OfflineCatalog.empty(id.serverId, id.userId).copy(parked = listOf(stranded))
    }

    /** A sidecar is named `<item>.<number>.<extension>`. */
    private fun isSidecarName(name: String): Boolean {
        val parts = name.split('.')
        // "abc.2.srt" is a sidecar; "abc.mkv", "abc.x.srt" and "abc.2.en.srt" are not.
        return parts.size == 3 && parts[1].toIntOrNull() != null
    }

    /**
     * Parks the stored catalogue's downloads, together with their files, if it has any
     * items or pending reports, and brings back the incoming identity's downloads if they
     * were parked. With nothing parked for the incoming identity, the result is an empty
     * catalogue that keeps the parked lists.
     */
    private fun switchIdentity(stored: OfflineCatalog, id: OfflineIdentity): OfflineCatalog {
        val parked = stored.parked.toMutableList()

        if (stored.items.isNotEmpty() || stored.pendingReports.isNotEmpty()) {
            val leaving = ParkedDownloads(
                serverId = stored.serverId,
                userId = stored.userId,
                items = stored.items,
                pendingReports = stored.pendingReports,
            )
            // Any older parked list for the same identity is replaced, so each identity has at
            // most one parked list.
            parked.removeAll { it.isFor(leaving.serverId, leaving.userId) }
            parked += leaving
            moveOwnedFiles(leaving.ownedFiles(), mediaDir, parkedDir(leaving.serverId, leaving.userId))
            log(
                "the downloads for the previous server are kept and hidden - " +
                    "${leaving.completedCount()} film(s), and they come back if you sign back into it",
            )
        }

        val returning = parked.firstOrNull { it.isFor(id.serverId, id.userId) }
            ?: return OfflineCatalog.empty(id.serverId, id.userId).copy(parked = parked)

        parked.remove(returning)
        moveOwnedFiles(returning.ownedFiles(), parkedDir(returning.serverId, returning.userId), mediaDir)
        log("welcome back - ${returning.completedCount()} download(s) for this server are here again")

        // The returning list is restored as found.
        return OfflineCatalog(
            serverId = id.serverId,
            userId = id.userId,
            items = returning.items,
            pendingReports = returning.pendingReports,
            parked = parked,
        )
    }

    /**
     * Moves the named files from one folder to another.
     *
     * A name that is already there is never overwritten.
     */
    private fun moveOwnedFiles(names: List<String>, from: File, to: File) {
        if (names.isEmpty()) return
        to.mkdirs()
        names.forEach { name ->
            val source = File(from, name)
            if (!source.isFile) return@forEach
            val target = File(to, name)
            // An existing target is never overwritten, so the source file stays where it is and no
            // error is logged.
            if (target.exists()) return@forEach
            // A SecurityException and a false result from renameTo are both treated as a failed
            // move.
            val moved = runCatching { source.renameTo(target) }.getOrDefault(false)
            if (!moved) log("could not move $name aside; it is kept where it is")
        }
    }

    /** Characters other than letters, digits, '-' and '_' become '-' in the folder name. */
    private fun parkedDir(serverId: String?, userId: String?): File {
        // For example, server "a.b" with no user gives the folder "a-b__unknown".
        val key = "${serverId ?: "unknown"}__${userId ?: "unknown"}".map { c ->
            if (c.isLetterOrDigit() || c == '-' || c == '_') c else '-'
        }.joinToString("")
        return File(File(mediaDir, "parked"), key)
    }

    /**
     * The file size on disk is the truth for each download; the recorded number is not
     * believed. Files that belong to no download, active or parked, are removed.
     */
    private fun reconcile(catalog: OfflineCatalog): OfflineCatalog {
        mediaDir.mkdirs()
        val items = catalog.items.mapValues { (_, item) ->
            val file = File(mediaDir, item.fileName())
            when {
                item.state == DownloadState.COMPLETE && file.isFile && file.length() > 0L ->
                    item.copy(bytesOnDisk = file.length())

                // A completed download whose file is missing or empty goes back to the queue from
                // zero, and its total size is forgotten.
                item.state == DownloadState.COMPLETE -> item.copy(
                    state = DownloadState.QUEUED,
                    bytesOnDisk = 0,
                    expectedBytes = 0,
                )

                // A download that was running is queued again and resumes from the length of its
                // part file.
                item.state == DownloadState.RUNNING ->
                    item.copy(state = DownloadState.QUEUED, bytesOnDisk = partLength(item))

                else -> item.copy(bytesOnDisk = partLength(item))
            }
        }

        // Parked files are kept too, but only top-level files are checked, so the "parked" folder
        // itself is never removed.
        val keep = items.values.flatMapTo(HashSet()) { it.ownedFiles() } +
            catalog.parked.flatMapTo(HashSet()) { it.ownedFiles() }
        mediaDir.listFiles()?.forEach { file ->
            if (file.isFile && file.name !in keep) {
                runCatching { file.delete() }
                log("removed an orphaned download file (${file.name})")
            }
        }
        return catalog.copy(items = items)
    }

    private fun partLength(item: OfflineDownload) =
        File(mediaDir, item.partName()).takeIf(File::isFile)?.length() ?: 0L

    private fun persist(catalog: OfflineCatalog) {
        // Memory and the flow are updated before saving, so they hold the new catalogue even if
        // the save fails.
        loaded = catalog
        _state.value = catalog
        store.save(catalog)
    }

    private fun account(catalog: OfflineCatalog, config: DownloadSettings) = DownloadStorage.StorageAccount(
        completedBytes = catalog.completedBytes(),
        inFlightBytes = catalog.items.values
            .filter { it.state != DownloadState.COMPLETE }
            .sumOf { it.bytesOnDisk },
        deviceFreeBytes = freeSpaceBytes(),
        budgetBytes = config.budgetBytes,
        reserveBytes = reserveBytes,
    )

    // Worked values: SAFETY_IDLE_MS is 900,000 ms, or 15 minutes, and SAFETY_MAX_MS is 7,200,000
    // ms, or 2 hours. KEEP_FREE_FLOOR is a fraction of the volume, not a byte count: on a 64 GB
    // volume it keeps about 9.6 GB free. SLICE_MS and PROGRESS_POLL_MS are both one second but are
    // separate constants, so changing one leaves the other alone. The three SAFETY_ values apply
    // only when a transfer carries no bound of its own.
    companion object {
        /**
         * These names resolve under root.
         */
        const val CATALOG_FILE = "downloads.json"
        const val MEDIA_DIR = "media"
        const val PARKED_DIR = "parked"
        /**
         * 5000 ms, i.e. five seconds.
         */
        const val PROGRESS_PERSIST_MS = 5000L
        const val WIFI_ONLY = "Downloads are set to Wi-Fi only. They will continue when this device is back on Wi-Fi."
        const val PROFILE_CHANGED = "This download belongs to another profile on this device. It is kept, and it continues when that profile is back."
        const val RECOVERED_NAME = "Recovered download"

        /** What a blocked coroutine waits for before looking again. */
        const val SLICE_MS: Long = 1_000L

        /** The transfer poll cadence a running download sits on : once a second, so progress ticks. */
        const val PROGRESS_POLL_MS: Long = 1_000L

        /** The stuck-queued watchdog cadence : four times a minute. */
        const val WATCHDOG_POLL_MS: Long = 15_000L

        /** Idle limit of a transfer when no per-transfer bound is given. */
        const val SAFETY_IDLE_MS: Long = 15 * 60_000L

        /** The lowest transfer speed tolerated when no per-transfer bound is given. */
        const val SAFETY_SPEED_FLOOR_BPS: Long = 30_000L

        /** The longest a transfer may run when no per-transfer bound is given. */
        const val SAFETY_MAX_MS: Long = 2 * 60 * 60 * 1_000L

        /** The baseline fraction kept free on the download volume. */
        const val KEEP_FREE_FLOOR = 0.15

    }

    /**
     * The completed copies eviction may remove : every one except [exclude], each with whether
     * it was played and when it completed (or, lacking that, when it was requested).
     */
    private fun evictionCandidates(catalog: OfflineCatalog, exclude: String?): List<DownloadStorage.EvictionCandidate> =
        catalog.items.values
            .filter { it.state == DownloadState.COMPLETE && it.itemId != exclude }
            .map { row ->
                DownloadStorage.EvictionCandidate(
                    itemId = row.itemId,
                    bytes = row.bytesOnDisk,
                    watched = catalog.pendingReports[row.itemId]?.recorded?.played ?: false,
                    completedAtMs = row.completedAtMs ?: row.requestedAtMs,
                    seriesName = row.seriesName,
                    seasonNumber = row.seasonNumber,
                    episodeNumber = row.episodeNumber,
                )
            }
}
