package com.calrolia.tv.offline

import com.calrolia.tv.model.MediaCard
import com.calrolia.tv.model.MediaDetail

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
