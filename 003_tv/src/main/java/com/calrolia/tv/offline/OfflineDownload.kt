package com.calrolia.tv.offline

import kotlinx.serialization.Serializable

/**
 * A video download on this device, together with the metadata needed to list and play it
 * offline.
 */
@Serializable
data class OfflineDownload(
    val itemId: String,
    val name: String,
    val seriesName: String? = null,
    val seasonNumber: Int? = null,
    val episodeNumber: Int? = null,
    val runtimeMs: Long = 0,
    /** The quality tier chosen for the download. */
    val quality: DownloadQuality = DownloadQuality.HIGH,
    /** How the file is fetched. */
    val route: DownloadRoute = DownloadRoute.ORIGINAL_FILE,
    /** File extension of the finished video. */
    val container: String = "mp4",
    val state: DownloadState = DownloadState.QUEUED,
    /** Bytes the file is expected to occupy. Zero when unknown. */
    val expectedBytes: Long = 0,
    /** Bytes written to disk so far. */
    val bytesOnDisk: Long = 0,
    /** Epoch ms the download was queued. */
    val requestedAtMs: Long = 0,
    /** Epoch ms the download completed; null until then. */
    val completedAtMs: Long? = null,
    val subtitles: List<OfflineSubtitle> = emptyList(),
    /** Number of failed attempts. */
    val attempts: Int = 0,
    /** Epoch ms before which the item will not be re-attempted. Zero means "eligible immediately". */
    val nextAttemptAtMs: Long = 0,
    /** The reason of the most recent failure. Null when the item has not failed. */
    val lastError: String? = null,
) {
    /** Fraction complete, or null when the expected size is unknown. */
    val fraction: Float?
        get() = if (expectedBytes <= 0) null else (bytesOnDisk.toFloat() / expectedBytes).coerceIn(0f, 1f)

    /** The finished file: `<itemId>.<container>`. */
    fun fileName(): String = "$itemId.$container"

    /** The partial file: `<itemId>.part`, kept apart from the playable file. */
    fun partName(): String = "$itemId.part"

    /** Every file this item owns (finished, partial, subtitles). */
    fun ownedFiles(): List<String> = buildList {
        // The finished name is listed even while the item is queued or still downloading, when
        // that file may not exist yet.
        add(fileName())
        // The partial name is listed whatever the state, so the list still covers a leftover
        // `.part` file after the download has finished or failed.
        add(partName())
        // Subtitle names are added as stored, so duplicates stay in the list, and an empty
        // subtitle list adds nothing.
        subtitles.forEach { add(it.fileName) }
    }
}
