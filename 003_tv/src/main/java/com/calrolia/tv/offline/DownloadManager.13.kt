package com.calrolia.tv.offline

import java.io.File

/**
 * Manages offline downloads: a catalog of every copy and what it has reported, and a pump
 * that works through that catalog.
 */
class DownloadManager(
    private val store: OfflineCatalogStore,
    private val writer: StateWriter,
    private val storage: DownloadStorage,
    private val requester: DownloadRequester,
    private val offlineLibraryStore: OfflineLibraryStore? = null,
    /** The clock download times are read from. */
    private val clock: () -> Long = System::currentTimeMillis,
    /** Receives diagnostic lines. */
    private val log: (String) -> Unit = { message -> Unit },
    /** Moves a finished part file onto its target; false when it cannot. */
    private val rename: (File, File) -> Boolean = { part, target -> part.renameTo(target) },
    /** Copies a finished part file over its target when a rename is not possible. */
    private val copy: (File, File) -> Unit = { part, target -> part.copyTo(target, overwrite = true) },
) {
    // Worked values: SAFETY_IDLE_MS is 900,000 ms, or 15 minutes, and SAFETY_MAX_MS is 7,200,000
    // ms, or 2 hours. KEEP_FREE_FLOOR is a fraction of the volume, not a byte count: on a 64 GB
    // volume it keeps about 9.6 GB free. SLICE_MS and PROGRESS_POLL_MS are both one second but are
    // separate constants, so changing one leaves the other alone. The three SAFETY_ values apply
    // only when a transfer carries no bound of its own.
    companion object {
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
                    bytesOnDisk = row.bytesOnDisk,
                    played = catalog.pendingReports[row.itemId]?.recorded?.played ?: false,
                    completedAtMs = row.completedAtMs ?: row.requestedAtMs,
                    seriesName = row.seriesName,
                    seasonNumber = row.seasonNumber,
                    episodeNumber = row.episodeNumber,
                )
            }
}
