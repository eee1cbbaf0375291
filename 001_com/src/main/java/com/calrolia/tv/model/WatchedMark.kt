package com.calrolia.tv.model

/**
 * The single watched-mark rule. A title shows the check mark when it is played, not paused,
 * and is neither an empty folder, an empty container kind nor a folder whose recursive item
 * count is zero.
 */
object WatchedMark {

    /**
     * Container kinds for which a zero child count marks an empty stub.
     */
    private val CONTAINER_KINDS = setOf(
        "SERIES", "SEASON", "FOLDER", "BOXSET", "MUSICALBUM", "MUSICARTIST",
    )

    fun shows(card: MediaCard): Boolean =
        shows(card.isFolder, card.played, card.isPaused, card.childCount, card.recursiveItemCount, card.itemType)

    /**
     * Details have no paused flag, so any resume position above zero counts as paused. No
     * recursive count is passed, so the barren-folder rule never hides a detail's mark.
     */
    fun shows(detail: MediaDetail): Boolean =
        shows(detail.isFolder, detail.played, detail.resumePositionMs > 0L, detail.childCount, itemType = detail.itemType)

    fun shows(
        isFolder: Boolean,
        played: Boolean,
        isPaused: Boolean,
        childCount: Int?,
        recursiveItemCount: Int? = null,
        itemType: String? = null,
    ): Boolean = when {
        // Every branch except the last returns false. Their order changes nothing, and any one
        // match hides the mark.
        isPaused -> false
        !played -> false
        // This check applies to folders only. A null childCount means unknown and keeps the mark.
        isEmptyFolder(isFolder, childCount) -> false
        // This check is independent of isFolder. A SERIES item with childCount 0 is hidden even
        // when isFolder is false.
        isEmptyContainer(itemType, childCount) -> false
        isBarrenFolder(isFolder, recursiveItemCount) -> false
        else -> true
    }

    /**
     * A container kind whose child count is zero. Scoped to [CONTAINER_KINDS]; other kinds
     * are never judged by their child count here.
     */
    fun isEmptyContainer(itemType: String?, childCount: Int?): Boolean =
        childCount != null && childCount == 0 && PlayableMedia.normalizeKind(itemType) in CONTAINER_KINDS

    /**
     * A folder whose recursive item count is known to be zero.
     */
    fun isBarrenFolder(card: MediaCard): Boolean = isBarrenFolder(card.isFolder, card.recursiveItemCount)

    /**
     * A null count means not yet known, so the folder keeps its mark until a count of 0 arrives.
     */
    fun isBarrenFolder(isFolder: Boolean, recursiveItemCount: Int?): Boolean =
        isFolder && recursiveItemCount != null && recursiveItemCount == 0

    /**
     * A played, unpaused folder whose recursive item count is still unknown and which is not
     * already known to be empty.
     */
    fun needsRecursiveCount(card: MediaCard): Boolean =
        card.isFolder && card.played && !card.isPaused &&
            card.recursiveItemCount == null && !isEmptyFolder(card)

    /**
     * A folder whose direct child count is zero, regardless of its kind.
     */
    fun isEmptyFolder(card: MediaCard): Boolean = isEmptyFolder(card.isFolder, card.childCount)

    fun isEmptyFolder(isFolder: Boolean, childCount: Int?): Boolean =
        isFolder && childCount != null && childCount == 0
}
