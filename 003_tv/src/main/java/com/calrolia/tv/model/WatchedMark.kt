package com.calrolia.tv.model

/**
 * Whether a tile shows the watched check.
 *
 * Callers either pass a [MediaCard] or the same inputs spelled out.
 */
object WatchedMark {

    /**
     * Null counts are never read as zero, so a played folder whose counts are unknown still shows
     * the check.
     */
    fun shows(
        isFolder: Boolean,
        played: Boolean,
        isPaused: Boolean,
        childCount: Int?,
        recursiveItemCount: Int? = null,
    ): Boolean {
        // Paused wins over played.
        if (isPaused) return false
        // Only played items can reach the folder checks. A played, non-paused folder with a null
        // recursive count is what needsRecursiveCount reports.
        if (!played) return false

        // A folder known to be empty by either count doesn't show the check.
        return !isEmptyFolder(isFolder, childCount) && !isBarrenFolder(isFolder, recursiveItemCount)
    }

    /** A folder whose recursive item count is known to be zero. */
    fun isBarrenFolder(isFolder: Boolean, recursiveItemCount: Int?): Boolean =
        isFolder && recursiveItemCount == 0

    /** A folder whose child count is known to be zero; null is not treated as zero. */
    fun isEmptyFolder(isFolder: Boolean, childCount: Int?): Boolean =
        isFolder && childCount == 0

    /** A played folder whose recursive count still has to be fetched before deciding. */
    fun needsRecursiveCount(card: MediaCard): Boolean =
        card.isFolder && card.played && !card.isPaused && card.recursiveItemCount == null && !isEmptyFolder(card)

    fun isEmptyFolder(card: MediaCard): Boolean =
        isEmptyFolder(card.isFolder, card.childCount)

    fun isBarrenFolder(card: MediaCard): Boolean =
        isBarrenFolder(card.isFolder, card.recursiveItemCount)

    /**
     * With recursiveItemCount still null, only a child count of zero can hide the check on a
     * played folder.
     */
    fun shows(card: MediaCard): Boolean =
        shows(card.isFolder, card.played, card.isPaused, card.childCount, card.recursiveItemCount)
}
