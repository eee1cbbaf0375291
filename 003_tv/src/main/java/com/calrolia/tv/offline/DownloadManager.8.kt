package com.calrolia.tv.offline

import androidx.compose.runtime.internal.StabilityInferred
import java.io.File
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@StabilityInferred(parameters = 0)
class DownloadManager(
    rootDir: File,
    private val state: StateFlow<OfflineCatalog>,
    private val clock: () -> Long = System::currentTimeMillis,
    private val log: (String) -> Unit,
    private val renamePart: (File, File) -> Boolean = { part, target -> part.renameTo(target) },
    private val copyPart: (File, File) -> Unit = { part, target ->
        part.inputStream().use { input ->
            target.outputStream().use { output -> input.copyTo(output) }
        }
    },
) {
    private val mutex = Mutex()
    private val mediaDir: File = File(rootDir, "media")

    /**
     * Ids of the episodes a running job is downloading. They are kept out of
     * [applyRetention] together with the item that just completed.
     */
    @kotlin.jvm.Volatile
    private var batchProtect: Set<String> = emptySet()

    @kotlin.jvm.Volatile
    internal var identityEpoch: Long = 0L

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
                    return completeNotSaved(row, bytes, this, catalog, item)
                }
                // The part is deleted only after the copy is verified.
                runCatching { part.delete() }
            }
            // A missing or empty final file is not recorded as complete.
            if (!finalFile.isFile || finalFile.length() <= 0L) {
                return completeNotSaved(row, bytes, this, catalog, item)
            }
            persist(
                catalog.copy(
                    items =
                        catalog.items +
                            (
                                item.itemId to row.copy(
                                    state = DownloadState.COMPLETE,
                                    expectedBytes = if (row.expectedBytes > 0) row.expectedBytes else finalFile.length(),
                                    downloadedBytes = finalFile.length(),
                                    completedAt = clock(),
                                    attempts = 0,
                                    nextAttemptAt = 0L,
                                    error = null,
                                )
                            ),
                ),
            )
            log("downloaded ${row.name} (${finalFile.length()} bytes)")
            PumpResult.Completed(item.itemId)
        }
    }

    companion object
}
