package com.calrolia.tv.offline

import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// --- The seams -------------------------------------------------------------------------------

/**
 * How the manager asks the server for a copy.
 */
fun interface DownloadSource {
    suspend fun negotiate(itemId: String, quality: DownloadQuality): Negotiation
}

/**
 * How the manager reads a byte range.
 */
interface DownloadTransport {
    suspend fun probe(url: String, headers: Map<String, String>): TransferProbe

    /**
     * Copies from [offset] into [into], reporting progress as it goes.
     */
    suspend fun fetch(
        url: String,
        headers: Map<String, String>,
        offset: Long,
        into: File,
        onProgress: suspend (Long) -> Unit,
    ): TransferOutcome
}

data class TransferProbe(
    /** False with a [message] means the server would not serve the file at all. */
    val ok: Boolean,
    /** The size of the whole file as the server reports it, or zero or less when it will not say. */
    val totalBytes: Long,
    /** Whether it will accept a byte range, which is what lets a partial copy be continued. */
    val rangesSupported: Boolean,
    val message: String? = null,
    /** A retryable refusal is worth another attempt later; a forbidden one is not. */
    val retryable: Boolean = true,
)

/** How a download attempt ended, which is what the retry policy turns into a decision. */
sealed interface TransferOutcome {
    /**
     * The transfer reached the end of the data.
     */
    data object EndOfStream : TransferOutcome

    /**
     * The attempt ended before the data did. What arrived before it stays on disk; the next
     * attempt can resume from there.
     */
    data class Failed(val message: String, val retryable: Boolean) : TransferOutcome
}

// --- The manager ----------------------------------------------------------------------------

class DownloadManager(
    catalog: DownloadCatalog,
    private val source: DownloadSource,
    private val transport: DownloadTransport,
    private val settings: suspend () -> DownloadSettings,
    scope: CoroutineScope,
    private val clock: () -> Long = System::currentTimeMillis,
    private val log: (String) -> Unit,
) {
    /**
     * Serialises every read-modify-write of the catalog, so two workers cannot overwrite each
     * other's changes.
     */
    private val mutex = Mutex()

    private val mediaDir: File = catalog.mediaDir

    /**
     * Changed when the signed-in identity changes, and re-read by a worker before it commits a
     * piece of state, so a worker that outlived the identity it started under cannot write that
     * state back.
     */
    @Volatile
    private var identityEpoch: Long = 0

    /**
     * Collecting eagerly from construction keeps the latest catalog available. It reads as an
     * empty catalog until the first emission.
     */
    private val state: StateFlow<OfflineCatalog> = catalog.catalog.stateIn(
        scope = scope,
        started = SharingStarted.Eagerly,
        initialValue = OfflineCatalog(),
    )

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
                                    downloadedBytes = from,
                                    error = null,
                                )
                            ),
                        ),
                    )
                }
            }
        }

        var lastPersistAtMs = clock()
        var latest = from
        // Which of the two stand-down reasons ended the attempt, if either did.
        var stoodDown = false
        var identityMoved = false
        val outcome = try {
            transport.fetch(negotiated.url, negotiated.headers, from, part) { bytes ->
                latest = bytes
                // Throwing from the progress callback is what stops the fetch mid-transfer when
                // the identity changes.
                if (identityEpoch != epoch) throw IdentityMoved()
                ceiling.check(bytes - from)
                val now = clock()
                // Progress is saved at most once per clock reading, so several callbacks within
                // the same millisecond cause one write.
                if (now > lastPersistAtMs) {
                    lastPersistAtMs = now
                    progressed(item.itemId, bytes, epoch)
                }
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
                                        downloadedBytes = latest,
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
}
