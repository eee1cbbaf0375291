package com.calrolia.tv.offline

/**
 * The device's offline preferences.
 *
 * @property defaultQuality the tier a new download uses when the request names none.
 * @property budgetBytes manual storage cap in bytes; null when none is set.
 * @property wifiOnly restrict transfers to an unmetered connection.
 * @property deleteWatched delete completed downloads once they have been watched.
 * @property keepLastEpisodes keep only this many newest episodes for each series.
 */
data class DownloadSettings(
    val defaultQuality: DownloadQuality = DownloadQuality.DEFAULT,
    val budgetBytes: Long? = null,
    val wifiOnly: Boolean = true,
    val deleteWatched: Boolean = false,
    val keepLastEpisodes: Int? = null,
)
