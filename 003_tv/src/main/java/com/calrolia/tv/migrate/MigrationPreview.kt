package com.calrolia.tv.migrate

/**
 * Everything the wizard shows before the user commits to writing.
 */
data class MigrationPreview(
    val sourceName: String,
    /** The source server's version; null when it isn't known. */
    val sourceVersion: String?,
    /** The product the source server runs, named in [placementNote]. */
    val sourceProduct: String,
    val targetName: String,

    val sourceItems: Int,
    val targetItems: Int,

    /** Libraries read from the source server. */
    val sourceLibrariesRead: List<ImportLibrary>,

    /** Libraries read from the target server. */
    val targetLibrariesRead: List<ImportLibrary>,

    val matchedByProviderId: Int,
    val matchedByFilename: Int,
    val unmatched: Int,
    val ambiguous: Int,
    /** Titles filed under a different library on the source than where they were matched here. */
    val crossedLibraries: Int,

    val wouldSetWatched: Int,
    val wouldSetResume: Int,
    val alreadyCorrect: Int,
    val belowThreshold: Int,
    val noSourceState: Int,

    val rewatchCountsKept: Int,

    val watchedButAbsent: Int,

    /** Every title with state but no match. */
    val unmatchedRows: List<UnmatchedRow>,

    /** The source server's watch history, see [SourceHistoryProbe]. */
    val history: SourceHistoryProbe,
) {
    /**
     * Only watched and resume changes count; titles already correct, below threshold or without
     * state add nothing. For example, 3 watched plus 2 resume gives 5.
     */
    val totalWrites get() = wouldSetWatched + wouldSetResume
    val totalMatched get() = matchedByProviderId + matchedByFilename

    /**
     * True when nothing would be written and the source server's history is known to be empty.
     */
    val emptySourceCorroborated get() = totalWrites == 0 && history.definitelyEmpty

    /** Header line. */
    fun headline(): String = when {
        // Order matters: titles already up to date outrank an empty history, so with no writes and
        // 2 titles already correct this message shows even when the source history is empty.
        totalWrites == 0 && alreadyCorrect > 0 -> "Everything we could match is already up to date here."
        totalWrites == 0 && emptySourceCorroborated -> "That server has no watch history to bring over."
        // Nothing to write, nothing already correct, and the history is not known to be empty.
        totalWrites == 0 -> "Nothing to bring over from that server."
        totalWrites == 1 -> "1 title would be updated on this server."
        else -> "$totalWrites titles would be updated on this server."
    }

    /**
     * The library-crossing finding, or null when there was none.
     */
    fun placementNote(): String? = when {
        // A zero or negative count gives no note.
        crossedLibraries <= 0 -> null
        crossedLibraries == 1 -> "1 title was filed under a different library on $sourceProduct and was matched to where it lives here."
        else -> "$crossedLibraries titles were filed under a different library on $sourceProduct and were matched to where they live here."
    }
}
