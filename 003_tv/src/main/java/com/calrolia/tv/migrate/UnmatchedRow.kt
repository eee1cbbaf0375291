package com.calrolia.tv.migrate

/**
 * One source item that could not be matched to a target item.
 *
 * [bucket] is the grouping the row is listed under; [reason] is the [UnmatchedReason] turned into
 * the line beside the row by [reasonText]. [hadWatchState] tells whether the source item carried
 * any watch state.
 */
data class UnmatchedRow(
    val title: String,
    val year: Int?,
    val sourceLibrary: String,
    val bucket: String,
    val reason: UnmatchedReason,
    val hadWatchState: Boolean,
) {
    /**
     * The short line shown beside an unmatched row. Empty for [UnmatchedReason.NOT_APPLICABLE].
     *
     * [sourceProduct] names the product whose export was read.
     */
    fun reasonText(sourceProduct: String = "Plex"): String = when (reason) {
        // Only this line names the source product; the other lines read the same whatever export
        // was read.
        UnmatchedReason.SOURCE_HAS_NO_METADATA ->
            "$sourceProduct never matched this to anything, so there is nothing to look up here."
        UnmatchedReason.IDS_PRESENT_BUT_ABSENT_FROM_TARGET -> "Not on this server."
        UnmatchedReason.NOTHING_TO_MATCH_ON -> "No ids and no file name to match on."
        // Empty means no reason line is shown. With no else branch, a new reason won't compile
        // until it gets a line here.
        UnmatchedReason.NOT_APPLICABLE -> ""
    }
}
