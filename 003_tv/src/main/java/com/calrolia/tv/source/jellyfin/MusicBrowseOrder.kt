package com.calrolia.tv.source.jellyfin

import com.calrolia.tv.model.PlayableMedia
import org.jellyfin.sdk.model.api.ItemSortBy
import org.jellyfin.sdk.model.api.SortOrder

/**
 * The sort for a music parent's children. Parents without a rule of their
 * own get no order (null).
 */
object MusicBrowseOrder {

    /** MUSICALBUM: disc, then track number, then name. */
    private val ALBUM_TRACKS = listOf(
        ItemSortBy.PARENT_INDEX_NUMBER,
        ItemSortBy.INDEX_NUMBER,
        ItemSortBy.SORT_NAME,
    )

    /** MUSICARTIST: its children are albums, ordered by album artist, then name. */
    private val ALBUMS_BY_ARTIST = listOf(
        ItemSortBy.ALBUM_ARTIST,
        ItemSortBy.SORT_NAME,
    )

    /**
     * Shared by childOrder and childOrderIsFinal, so the final-order check always matches the
     * album rule.
     */
    private const val ALBUM_KIND = "MUSICALBUM"

    /** The (sortBy, sortOrder) for [parentKind]'s children, or null where no
     *  rule applies. */
    fun childOrder(parentKind: String?): Pair<List<ItemSortBy>, List<SortOrder>>? =
        when (PlayableMedia.normalizeKind(parentKind)) {
            // For example, this yields ([PARENT_INDEX_NUMBER, INDEX_NUMBER, SORT_NAME],
            // [ASCENDING, ASCENDING, ASCENDING]). It always has one sort order per sort key.
            ALBUM_KIND -> ascending(ALBUM_TRACKS)
            "MUSICARTIST" -> ascending(ALBUMS_BY_ARTIST)
            else -> null
        }

    /** MUSICALBUM is the one music parent whose [childOrder] is final. */
    fun childOrderIsFinal(parentKind: String?): Boolean =
        PlayableMedia.normalizeKind(parentKind) == ALBUM_KIND

    /** Whether [parentKind] is a playlist. */
    fun isPlaylist(parentKind: String?): Boolean =
        PlayableMedia.normalizeKind(parentKind) == "PLAYLIST"

    /** Every rule in this file is ascending; one place says so. */
    private fun ascending(items: List<ItemSortBy>): Pair<List<ItemSortBy>, List<SortOrder>> =
        items to List(items.size) { SortOrder.ASCENDING }
}
