package com.calrolia.tv.source

import com.calrolia.tv.data.MetadataAttribution
import com.calrolia.tv.model.BrowseFilter
import com.calrolia.tv.model.BrowseSort
import com.calrolia.tv.model.Library
import com.calrolia.tv.model.MediaCard
import com.calrolia.tv.model.MediaDetail
import com.calrolia.tv.model.MediaFlags
import com.calrolia.tv.model.MediaPage
import com.calrolia.tv.photos.PhotoItem
import com.calrolia.tv.photos.PhotoStub
import com.calrolia.tv.purchased.PurchasedImportOutcome

/**
 * The source-agnostic seam the UI consumes. Screens speak this interface and
 * know nothing about which system actually stores the files.
 */
interface MediaCatalog {

    /** The signed-in user's display name. */
    suspend fun currentUserName(): String?

    /** The top-level collections (libraries). */
    suspend fun libraries(): List<Library>

    /** A page of items in a collection, at a poster-thumbnail sizing. */
    suspend fun items(
        libraryId: String,
        startIndex: Int = 0,
        limit: Int = PAGE_SIZE,
        posterWidthPx: Int = POSTER_WIDTH_PX,
        sort: BrowseSort = BrowseSort.NameAsc,
        filter: BrowseFilter = BrowseFilter.None,
    ): MediaPage

    /** The genre names present among the collection's items. */
    suspend fun libraryGenres(libraryId: String): List<String>

    /**
     * Where each item's name starts in the collection's listing, keyed by the
     * first character.
     */
    suspend fun libraryLetterIndex(
        libraryId: String,
        descending: Boolean = false,
        filter: BrowseFilter = BrowseFilter.None,
    ): Map<Char, Int>

    /**
     * A page of a folder or collection's children. [parentKind] names the
     * parent's kind, when known.
     */
    suspend fun children(
        parentId: String,
        startIndex: Int = 0,
        limit: Int = PAGE_SIZE,
        posterWidthPx: Int = POSTER_WIDTH_PX,
        parentKind: String? = null,
    ): MediaPage

    /** Mark an item watched. */
    suspend fun markWatched(itemId: String)

    /** Return an item to unwatched. */
    suspend fun markUnwatched(itemId: String)

    /** Clear an item's resume point. */
    suspend fun clearResume(itemId: String)

    /** Remember where an item was, in ms. */
    suspend fun setResumePosition(itemId: String, positionMs: Long)

    /** Per-item last-open stamp. Default is a no-op. */
    suspend fun stampLastOpened(itemId: String) = Unit

    /**
     * Import the purchased media catalog, preview or apply. Default:
     * Unsupported.
     */
    suspend fun importPurchasedCatalog(
        apply: Boolean,
        catalogJson: String,
    ): PurchasedImportOutcome = PurchasedImportOutcome.Unsupported

    /** The catalog metadata attribution this backend offers. Default: Unknown. */
    suspend fun metadataAttribution(): MetadataAttribution = MetadataAttribution.Unknown

    /**
     * Every child of a folder or collection, uncapped, where the paged
     * [children] tops out at one page.
     */
    suspend fun allChildren(
        parentId: String,
        posterWidthPx: Int = POSTER_WIDTH_PX,
        parentKind: String? = null,
    ): List<MediaCard>

    /** The full detail of one item (large art + overview). */
    suspend fun itemDetail(
        itemId: String,
        backdropWidthPx: Int = BACKDROP_WIDTH_PX,
        posterWidthPx: Int = POSTER_WIDTH_PX,
    ): MediaDetail?

    /** Availability flags for one item. */
    suspend fun mediaFlags(itemId: String): MediaFlags

    /** The items to resume. */
    suspend fun resumeItems(
        limit: Int = RESUME_LIMIT,
        posterWidthPx: Int = POSTER_WIDTH_PX,
    ): List<MediaCard>

    /** A page of the user's favorites. */
    suspend fun favorites(
        startIndex: Int = 0,
        limit: Int = PAGE_SIZE,
        posterWidthPx: Int = POSTER_WIDTH_PX,
    ): MediaPage

    /**
     * The photo stubs under [parentId], in [sort] order, up to [limit].
     */
    suspend fun photoDescendants(
        parentId: String,
        sort: BrowseSort = BrowseSort.NameAsc,
        limit: Int = PHOTO_REEL_MAX,
    ): List<PhotoStub>

    /** The display-ready photo items for [ids]. */
    suspend fun photoItems(
        ids: List<String>,
        posterWidthPx: Int = POSTER_WIDTH_PX,
    ): List<PhotoItem>

    /**
     * These constants are the default arguments of the methods above, so changing one changes
     * every call that omits that argument. PAGE_SIZE is the default limit of items, children and
     * favorites. RESUME_LIMIT is used only by resumeItems. POSTER_WIDTH_PX is the default art
     * width of every method taking posterWidthPx. BACKDROP_WIDTH_PX is used only by itemDetail.
     * PHOTO_REEL_MAX caps photoDescendants: 15_000 is 150 pages of 100. An overriding
     * implementation cannot declare its own defaults, so these values apply whichever backend
     * serves the call. Being const, they are inlined into callers at compile time, so dependent
     * code must be recompiled to see a new value.
     */
    companion object {
        /** One page of items at a time. */
        const val PAGE_SIZE = 100

        /** The most resume items pulled. */
        const val RESUME_LIMIT = 24

        /** Poster-card artwork width, in pixels. */
        const val POSTER_WIDTH_PX = 360

        /** Detail-page backdrop width, in pixels. */
        const val BACKDROP_WIDTH_PX = 1280

        /** The most photos walked for a photo reel. */
        const val PHOTO_REEL_MAX = 15_000
    }
}
