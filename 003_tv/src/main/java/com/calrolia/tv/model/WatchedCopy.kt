package com.calrolia.tv.model

/**
 * Reader-language copy for the watched badges.
 *
 * The badge on a finished book is "Read", not "Watched", and a book in progress is "Reading",
 * not "Paused" — including the menu actions that toggle them.
 */
object WatchedCopy {
    const val BADGE_WATCHED = "Watched"
    const val BADGE_READ = "Read"
    const val BADGE_PAUSED = "Paused"
    const val BADGE_READING = "Reading"
    const val MARK_WATCHED = "Mark watched"
    const val MARK_UNWATCHED = "Mark unwatched"
    const val MARK_READ = "Mark read"
    const val MARK_UNREAD = "Mark unread"

    /** Whether the item type is a book. */
    fun isBook(itemType: String?): Boolean =
        PlayableMedia.normalizeKind(itemType) == "BOOK"

    fun badge(isBook: Boolean): String = if (isBook) BADGE_READ else BADGE_WATCHED

    fun pausedBadge(isBook: Boolean): String = if (isBook) BADGE_READING else BADGE_PAUSED

    /**
     * Names the action that flips the current state. When done is true it offers the "un" action,
     * e.g. "Mark unread" for a finished book.
     */
    fun markAction(done: Boolean, isBook: Boolean): String =
        if (isBook) (if (done) MARK_UNREAD else MARK_READ)
        else (if (done) MARK_UNWATCHED else MARK_WATCHED)
}
