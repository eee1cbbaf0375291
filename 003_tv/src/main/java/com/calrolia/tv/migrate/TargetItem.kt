package com.calrolia.tv.migrate

/**
 * The target side of one item: its id, identity, library, external ids,
 * file path and current watch state.
 */
data class TargetItem(
    val id: String,
    val title: String,
    val year: Int?,
    val kind: String,
    val targetLibrary: String,
    val targetLibraryKind: String,
    val externalIds: Map<String, String> = emptyMap(),
    val filePath: String? = null,
    val state: TargetWatchState = TargetWatchState(),
    /** Episodes only - the series this episode belongs to. */
    val seriesTitle: String? = null,
    val seasonNumber: Int? = null,
    val episodeNumber: Int? = null,
) {
    /** [filePath] reduced by [MediaPaths.basename]. */
    val pathBasename: String? get() = MediaPaths.basename(filePath)
}
