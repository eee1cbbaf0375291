package com.calrolia.tv.offline

/**
 * ceilingBps is null whenever route is ORIGINAL_FILE, and only ORIGINAL_FILE plans are resumable.
 */
data class DownloadPlan(
    val route: DownloadRoute,
    val ceilingBps: Long?,
    val container: String,
    val estimatedBytes: Long,
    val resumable: Boolean,
    val reason: String,
    // Whether the source itself could already be read by the local player.
    val sourcePlayable: Boolean = true,
)
