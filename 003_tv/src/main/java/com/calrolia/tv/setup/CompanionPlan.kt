/*
 * Bundles one plan's fingerprint, optional server name, flags, block reason and library lists into
 * a read-only value.
 */
package com.calrolia.tv.setup

/**
 * Data class equality compares every field, list contents included.
 */
data class CompanionPlan(
    val planFingerprint: String,
    val serverName: String?,
    val bootstrap: Boolean,
    val writes: Boolean,
    val blocked: String?,      // block reason, or null when not blocked
    val create: List<PlannedLibraryView>,
    val keep: List<KeptLibraryView>,
    val differs: List<DifferingLibraryView>,
    val skipped: List<SkippedFolderView>,
    val transcoding: PlanTranscodingView,
)
