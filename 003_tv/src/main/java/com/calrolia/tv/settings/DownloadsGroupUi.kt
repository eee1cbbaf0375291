package com.calrolia.tv.settings

import com.calrolia.tv.offline.DownloadSettings
import com.calrolia.tv.offline.ParkedSet

/** Everything the downloads settings group needs to know about the device's storage. */
data class DownloadsGroupUi(
    val settings: DownloadSettings,
    val usedBytes: Long,
    val remainingBytes: Long,
    val budgetBytes: Long?,
    val reserveBytes: Long,
    val activeCount: Int,
    val holdsEpisodes: Boolean,
    /** Where the downloads live, if known. */
    val folderPath: String? = null,
    val entitled: Boolean = true,
    /** The copies kept for another server or user, and those left from one this device no longer knows. */
    val parked: List<ParkedSet> = emptyList(),
)
