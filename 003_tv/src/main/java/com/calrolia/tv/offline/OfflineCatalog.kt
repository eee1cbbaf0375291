package com.calrolia.tv.offline

import kotlinx.serialization.Serializable

/**
 * The persisted offline state.
 *
 * [items] is the record of every known download. [parked] groups downloads that are
 * kept apart from [items]. [pendingReports] holds watch reports that have not yet
 * been reported.
 *
 * Scoped to one (server, user); see [isFor].
 */
@Serializable
data class OfflineCatalog(
    val version: Int = CURRENT_VERSION,
    val serverId: String? = null,
    val userId: String? = null,
    val items: Map<String, OfflineDownload> = emptyMap(),
    val pendingReports: Map<String, OfflineWatchRecord> = emptyMap(),
    val parked: List<ParkedDownloads> = emptyList(),
) {
    /**
     * False whenever either stored id is null, even if both arguments are null too, so an unscoped
     * catalog never matches any caller.
     */
    fun isFor(serverId: String?, userId: String?): Boolean =
        this.serverId != null && this.userId != null && this.serverId == serverId && this.userId == userId

    /** Bytes on disk for completed titles. */
    fun completedBytes(): Long =
        items.values.filter { it.state == DownloadState.COMPLETE }.sumOf { it.bytesOnDisk }

    companion object {
        const val CURRENT_VERSION = 1
        /**
         * With a null server or user id, the result never passes isFor.
         */
        fun empty(serverId: String?, userId: String?) =
            OfflineCatalog(serverId = serverId, userId = userId)
    }
}
