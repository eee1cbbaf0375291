/*
 * Serves the Jellyfin media catalog by forwarding each MediaCatalog call to one MediaRepository,
 * passing arguments through unchanged and returning its results as they are. The class holds no
 * state besides that repository, so any caching, paging rules or error handling come from the
 * repository. The purchased-catalog import and the metadata attribution do not reach the
 * repository; they fall back to the MediaCatalog interface's own default implementations.
 */
package com.calrolia.tv.source.jellyfin

import com.calrolia.tv.data.MediaRepository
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
import com.calrolia.tv.source.MediaCatalog

/**
 * The Jellyfin [MediaCatalog]: every method a pure delegate to
 * [MediaRepository].
 */
class JellyfinMediaCatalog(
    private val repository: MediaRepository,
) : MediaCatalog {
    /**
     * A null from the repository reaches the caller as null; no fallback name is supplied here.
     */
    override suspend fun currentUserName(): String? = repository.currentUserName()

    override suspend fun libraries(): List<Library> = repository.libraries()

    /**
     * Named arguments keep the adjacent Int parameters from being swapped if either signature is
     * reordered. startIndex and limit pass through untouched, so any paging arithmetic is left to
     * the caller and the repository.
     */
    override suspend fun items(
        libraryId: String,
        startIndex: Int,
        limit: Int,
        posterWidthPx: Int,
        sort: BrowseSort,
        filter: BrowseFilter,
    ): MediaPage =
        repository.items(
            libraryId = libraryId,
            startIndex = startIndex,
            limit = limit,
            posterWidthPx = posterWidthPx,
            sort = sort,
            filter = filter,
        )

    override suspend fun libraryGenres(libraryId: String): List<String> = repository.libraryGenres(libraryId)

    /**
     * Arguments go positionally, so their order must match the repository's parameter order.
     */
    override suspend fun libraryLetterIndex(
        libraryId: String,
        descending: Boolean,
        filter: BrowseFilter,
    ): Map<Char, Int> = repository.libraryLetterIndex(libraryId, descending, filter)

    /**
     * parentKind may be null and is passed on as null.
     */
    override suspend fun children(
        parentId: String,
        startIndex: Int,
        limit: Int,
        posterWidthPx: Int,
        parentKind: String?,
    ): MediaPage =
        repository.children(
            parentId = parentId,
            startIndex = startIndex,
            limit = limit,
            posterWidthPx = posterWidthPx,
            parentKind = parentKind,
        )

    override suspend fun markWatched(itemId: String) = repository.markWatched(itemId)

    override suspend fun markUnwatched(itemId: String) = repository.markUnwatched(itemId)

    override suspend fun clearResume(itemId: String) = repository.clearResume(itemId)

    override suspend fun setResumePosition(
        itemId: String,
        positionMs: Long,
    ) = repository.setResumePosition(itemId, positionMs)

    override suspend fun stampLastOpened(itemId: String) = repository.stampLastOpened(itemId)

    /**
     * Calls the MediaCatalog default rather than the repository, so this Jellyfin catalog adds no
     * import behaviour of its own.
     */
    override suspend fun importPurchasedCatalog(
        apply: Boolean,
        catalogJson: String,
    ): PurchasedImportOutcome = super.importPurchasedCatalog(apply, catalogJson)

    /**
     * Also uses the interface default and does not consult the repository.
     */
    override suspend fun metadataAttribution(): MetadataAttribution = super.metadataAttribution()

    /**
     * Unlike children, this takes no startIndex or limit and returns the repository's whole list
     * in one call.
     */
    override suspend fun allChildren(
        parentId: String,
        posterWidthPx: Int,
        parentKind: String?,
    ): List<MediaCard> = repository.allChildren(parentId = parentId, posterWidthPx = posterWidthPx, parentKind = parentKind)

    override suspend fun itemDetail(
        itemId: String,
        backdropWidthPx: Int,
        posterWidthPx: Int,
    ): MediaDetail = repository.itemDetail(itemId, backdropWidthPx, posterWidthPx)

    override suspend fun mediaFlags(itemId: String): MediaFlags = repository.mediaFlags(itemId)

    /**
     * Positional forwarding: limit comes before posterWidthPx in both signatures.
     */
    override suspend fun resumeItems(
        limit: Int,
        posterWidthPx: Int,
    ): List<MediaCard> = repository.resumeItems(limit, posterWidthPx)

    override suspend fun favorites(
        startIndex: Int,
        limit: Int,
        posterWidthPx: Int,
    ): MediaPage = repository.favorites(startIndex, limit, posterWidthPx)

    /**
     * Sort and limit go straight to the repository, which applies them.
     */
    override suspend fun photoDescendants(
        parentId: String,
        sort: BrowseSort,
        limit: Int,
    ): List<PhotoStub> = repository.photoDescendants(parentId, sort, limit)

    override suspend fun photoItems(
        ids: List<String>,
        posterWidthPx: Int,
    ): List<PhotoItem> = repository.photoItems(ids, posterWidthPx)
}
