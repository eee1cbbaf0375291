package com.calrolia.tv.setup

/**
 * One media subfolder mapped into the companion container: a host path and
 * the container path it is mounted at.
 *
 * @property hostPath the subfolder's absolute host path (the compose `source`).
 * @property containerPath the in-container path (`/data/movies`,
 *   `/data/series`, `/data/anime`, …).
 */
data class MediaMount(
    val hostPath: String,
    val containerPath: String,
)
