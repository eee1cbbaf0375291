package com.calrolia.tv.offline

import kotlinx.serialization.Serializable

/**
 * A library's download queue set aside for one server and user, so that its
 * queued, paused and finished items can be picked back up later.
 *
 * A parked set owns its files: [ownedFiles] is everything it owns on disk.
 */
@Serializable
data class ParkedDownloads(
    val serverId: String? = null,
    val userId: String? = null,
    val items: Map<String, OfflineDownload> = emptyMap(),
    val pendingReports: Map<String, OfflineWatchRecord> = emptyMap(),
) {
    /** Whether this set belongs to [serverId]/[userId]. */
    fun isFor(serverId: String?, userId: String?): Boolean =
        this.serverId != null && this.userId != null &&
            this.serverId == serverId && this.userId == userId

    /**
     * Only items in the COMPLETE state count, so queued and paused items are left out of both
     * totals, and an empty map gives 0.
     */
    fun completedCount(): Int = items.values.count { it.state == DownloadState.COMPLETE }
    /**
     * Sums bytesOnDisk of finished items only, e.g. complete items of 100 and 250 bytes give 350.
     */
    fun completedBytes(): Long = items.values.filter { it.state == DownloadState.COMPLETE }.sumOf { it.bytesOnDisk }

    /** Every file this set owns on disk. */
    fun ownedFiles(): List<String> = items.values.flatMap { it.ownedFiles() }
}
