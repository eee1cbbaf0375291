package com.calrolia.tv.offline

import kotlin.jvm.internal.Ref

/**
 * Progress callback for a running transfer. Records the latest byte count,
 * aborts when the manager stands down or the identity epoch has moved,
 * persists progress and samples free space at most every five seconds, and
 * aborts when the transfer ceiling is breached.
 */
internal suspend fun transferOutcome(
    latest: Ref.LongRef,
    manager: DownloadManager,
    epoch: Long,
    lastPersistAtMs: Ref.LongRef,
    ceiling: DownloadStorage.TransferCeiling,
    from: Long,
    item: OfflineDownload,
    total: Long,
) {
    // Set before any abort, so callers see the last count after a throw.
    latest.element = total
    if (manager.standDown) throw StoodDown()
    if (manager.identityEpoch != epoch) throw IdentityMoved()

    val now = manager.clock()
    // E.g. last persist at 10000 ms: 14999 skips, 15000 persists.
    val measureSpace = now - lastPersistAtMs.element >= DownloadManager.PROGRESS_PERSIST_MS
    // Free space is only queried on heartbeat ticks; otherwise the ceiling
    // is checked against the transferred bytes alone.
    val breach = ceiling.breachedBy(total - from, if (measureSpace) manager.freeSpaceBytes() else null)
    if (measureSpace) {
        lastPersistAtMs.element = now
        manager.progressed(item.itemId, total, epoch)
    }
    // Thrown after persisting, so a heartbeat tick still records progress.
    if (breach != null) throw OverCeiling(breach)
}

/** What one connection produced before it ended. */
sealed interface TransferOutcome {
    /** The stream ran out. */
    data object EndOfStream : TransferOutcome

    /** The connection failed; [retryable] tells whether trying again is worthwhile. */
    data class Failed(val message: String, val retryable: Boolean) : TransferOutcome
}
