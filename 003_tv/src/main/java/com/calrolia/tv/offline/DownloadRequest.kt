package com.calrolia.tv.offline

/**
 * User intent to download one item.
 */
data class DownloadRequest(
    val itemId: String,
    val name: String,
    val seriesName: String? = null,
    val seasonNumber: Int? = null,
    val episodeNumber: Int? = null,
    val runtimeMs: Long = 0,
    /** `null` = use the user's default quality tier. */
    val quality: DownloadQuality? = null,
)
