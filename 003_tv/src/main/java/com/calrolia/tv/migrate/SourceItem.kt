package com.calrolia.tv.migrate

/**
 * One item read from the source server; only the first five fields are required. pathBasename is
 * recomputed from filePath on each read and is not part of equals or copy.
 */
data class SourceItem(
    /** The SOURCE server's own item id. */
    val id: String,
    val title: String,
    val year: Int?,
    val kind: String,
    /** Name of the source library this item came from. */
    val sourceLibrary: String,
    /** External id provider -> id value. */
    val externalIds: Map<String, String> = emptyMap(),
    /** Raw source GUID/identifier string kept verbatim. */
    val rawGuid: String? = null,
    val isUnmatched: Boolean = false,
    /** Source file path. */
    val filePath: String? = null,
    /** Normalized watch fields. */
    val watch: SourceWatchState = SourceWatchState(),
    val seriesTitle: String? = null,
    val seasonNumber: Int? = null,
    val episodeNumber: Int? = null,
) {
    /** Filename basename (no directory) of [filePath]. */
    val pathBasename: String? get() = MediaPaths.basename(filePath)
}
