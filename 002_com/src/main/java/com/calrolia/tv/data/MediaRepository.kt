package com.calrolia.tv.data

import com.calrolia.tv.comics.ComicFile
import com.calrolia.tv.comics.ComicRef
import com.calrolia.tv.model.BrowseFilter
import com.calrolia.tv.model.BrowseSort
import com.calrolia.tv.model.CreditKind
import com.calrolia.tv.model.Library
import com.calrolia.tv.model.MediaCard
import com.calrolia.tv.model.MediaDetail
import com.calrolia.tv.model.MediaFlags
import com.calrolia.tv.model.MediaPage
import com.calrolia.tv.model.MusicInfo
import com.calrolia.tv.model.Person
import com.calrolia.tv.model.PlayableMedia
import com.calrolia.tv.photos.PhotoItem
import com.calrolia.tv.photos.PhotoStub
import com.calrolia.tv.source.jellyfin.JellyfinClientProvider
import com.calrolia.tv.source.jellyfin.JellyfinSession
import com.calrolia.tv.source.jellyfin.MusicBrowseOrder
import com.calrolia.tv.source.jellyfin.nowForUserData
import com.calrolia.tv.source.jellyfin.photoItemsFor
import com.calrolia.tv.source.jellyfin.photoViewerUrl
import java.util.Locale
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.withContext
import org.jellyfin.sdk.api.client.extensions.genresApi
import org.jellyfin.sdk.api.client.extensions.imageApi
import org.jellyfin.sdk.api.client.extensions.itemsApi
import org.jellyfin.sdk.api.client.extensions.playStateApi
import org.jellyfin.sdk.api.client.extensions.userApi
import org.jellyfin.sdk.api.client.extensions.userLibraryApi
import org.jellyfin.sdk.api.client.extensions.userViewsApi
import org.jellyfin.sdk.model.api.BaseItemDto
import org.jellyfin.sdk.model.api.BaseItemKind
import org.jellyfin.sdk.model.api.BaseItemPerson
import org.jellyfin.sdk.model.api.ImageType
import org.jellyfin.sdk.model.api.ItemFields
import org.jellyfin.sdk.model.api.ItemSortBy
import org.jellyfin.sdk.model.api.MediaStreamType
import org.jellyfin.sdk.model.api.MediaType
import org.jellyfin.sdk.model.api.PersonKind
import org.jellyfin.sdk.model.api.SortOrder
import org.jellyfin.sdk.model.api.UpdateUserItemDataDto
import org.jellyfin.sdk.model.serializer.toUUID

/**
 * Fetches libraries and library contents from Jellyfin and maps them into the
 * UI-facing [Library] / [MediaCard] models. All network work runs on [ioDispatcher];
 * mapping to plain Strings happens inside the same withContext block.
 */
class MediaRepository(internal val provider: JellyfinClientProvider) {

    /** Emits when the provider's session is reset. */
    val sessionsReset: SharedFlow<Unit> get() = provider.sessionsReset

    /** Resets the provider's session and returns the provider's result. */
    suspend fun resetSession(): Boolean = provider.reset()

    /**
     * Name of the account the session is signed in as, or null if it can't be
     * read (work done on [ioDispatcher]).
     */
    suspend fun currentUserName(): String? = withContext(ioDispatcher) {
        // Any failure, including getting the session, yields null instead of throwing.
        runCatching {
            val s = provider.session()
            s.api.userApi.getCurrentUser().content.name
        }.getOrNull()
    }

    /** The user's library views, in server order. */
    suspend fun libraries(): List<Library> = withContext(ioDispatcher) {
        val s = provider.session()
        val result = s.api.userViewsApi.getUserViews(userId = s.userId).content
        result.items.orEmpty().map { dto ->
            Library(
                id = dto.id.toString(),
                name = dto.name.orEmpty(),
                collectionType = dto.collectionType?.toString(),
            )
        }
    }

    /**
     * One page of items inside a library (Movies, Shows, ...). [libraryId] becomes the
     * parentId; recursive is off so shows/movies show as folders. [startIndex] /
     * [limit] page through the server's sorted list; [descending] flips the sort.
     * [sort] picks the Browse order (name order following [descending] unless given) and
     * [filter] narrows the page; a title search walks the library recursively, so matches
     * inside folders are found too.
     */
    suspend fun items(
        libraryId: String,
        startIndex: Int = 0,
        limit: Int = PAGE_SIZE,
        posterWidthPx: Int = POSTER_WIDTH_PX,
        descending: Boolean = false,
        sort: BrowseSort = if (descending) BrowseSort.NameDesc else BrowseSort.NameAsc,
        filter: BrowseFilter = BrowseFilter.None,
    ): MediaPage = fetchChildrenPage(
        libraryId, recursive = filter.isSearching, startIndex, limit, posterWidthPx,
        sort = sort, filter = filter,
    )

    /**
     * The genre names present in a library, by name. Best-effort: a failed read yields an
     * empty list.
     */
    suspend fun libraryGenres(libraryId: String): List<String> = withContext(ioDispatcher) {
        runCatching {
            val s = provider.session()
            s.api.genresApi.getGenres(
                parentId = libraryId.toUUID(),
                userId = s.userId,
                sortBy = listOf(ItemSortBy.SORT_NAME),
                sortOrder = listOf(SortOrder.ASCENDING),
                enableImages = false,
            ).content.items.orEmpty()
                .mapNotNull { it.name?.trim()?.takeIf(String::isNotEmpty) }
                .distinct()
        }.getOrElse { emptyList() }
    }

    /**
     * The A–Z jump “cell map” for a library: each bucket letter mapped to the index
     * of the first item that starts with it, in sort-name order (`#` collects names
     * whose first letter or digit isn't A–Z). Walks the server's sorted list with the
     * same sort as [items], so an index can be passed straight back as a [items]
     * startIndex and land exactly on the first item of that letter. Cheap: sort names
     * only, paged at 500.
     */
    suspend fun libraryLetterIndex(
        libraryId: String,
        descending: Boolean = false,
        filter: BrowseFilter = BrowseFilter.None,
    ): Map<Char, Int> = withContext(ioDispatcher) {
        val s = provider.session()
        // linkedMapOf keeps buckets in the order first met, which follows the requested sort
        // direction.
        val index = linkedMapOf<Char, Int>()
        var offset = 0
        while (true) {
            // Same sortBy, sortOrder, parentId, recursion and [filter] as fetchChildrenPage, so
            // indexes here line up with [items] pages. Only SORT_NAME is requested to keep each
            // 500-item batch light.
            val result = s.api.itemsApi.getItems(
                userId = s.userId,
                startIndex = offset,
                limit = 500,
                recursive = filter.isSearching,
                sortBy = listOf(ItemSortBy.SORT_NAME),
                sortOrder = listOf(if (descending) SortOrder.DESCENDING else SortOrder.ASCENDING),
                parentId = libraryId.toUUID(),
                fields = listOf(ItemFields.SORT_NAME),
                genres = filter.genreParam(),
                officialRatings = filter.ratingsParam(),
                hasOfficialRating = filter.hasRatingParam(),
                searchTerm = filter.searchParam(),
            ).content
            val batch = result.items.orEmpty()
            batch.forEachIndexed { i, dto ->
                val name = dto.sortName ?: dto.name.orEmpty()
                // Leading punctuation and spaces are skipped, so "-abc" files under 'A'. Digits
                // and letters outside A–Z (an uppercased 'é' becomes 'É') fall into '#', as do
                // names with no letter or digit at all.
                val key = name.firstOrNull { it.isLetterOrDigit() }
                    ?.uppercaseChar()
                    ?.let { if (it in 'A'..'Z') it else '#' }
                    ?: '#'
                // putIfAbsent keeps only the first index seen per bucket, and offset + i is the
                // position in the whole sorted list, not in this batch. With 'B' first at item 3
                // of the second batch, the stored index is 500 + 3 = 503.
                index.putIfAbsent(key, offset + i)
            }
            offset += batch.size
            // An empty batch also ends the loop, so a totalRecordCount that overstates the real
            // list can't make it spin forever.
            if (batch.isEmpty() || offset >= result.totalRecordCount) break
        }
        index
    }

    /**
     * One page of a folder's direct children (or, when it has none, its recursive
     * descendants). Tries a fast non-recursive read first and only pays for a
     * recursive walk when that comes back empty. [parentKind] (the parent's item type, when
     * known) gives music parents and playlists their natural order ([MusicBrowseOrder]).
     */
    suspend fun children(
        parentId: String,
        startIndex: Int = 0,
        limit: Int = PAGE_SIZE,
        posterWidthPx: Int = POSTER_WIDTH_PX,
        parentKind: String? = null,
    ): MediaPage {
        // No descending flag is passed, so children are always in ascending sort-name order.
        val immediate = fetchChildrenPage(parentId, recursive = false, startIndex, limit, posterWidthPx, parentKind = parentKind)
        // totalCount is the folder's full count, not this page's size. A startIndex past the end
        // of a non-empty folder returns its empty page here and doesn't switch to the recursive
        // read.
        if (immediate.totalCount > 0) return immediate
        // Empty direct read — likely a leaf container. Fetch the recursive page instead.
        return fetchChildrenPage(parentId, recursive = true, startIndex, limit, posterWidthPx, parentKind = parentKind)
    }

    /**
     * Mark a single item watched on Jellyfin.
     *
     * The write is recorded in [UserDataMemos] FIRST, synchronously, so a
     * reappearing grid (fetchChildrenPage) overlays it even when the server's
     * item data hasn't caught up yet.
     */
    suspend fun markWatched(itemId: String) {
        // The memo is written before the network call, so a grid reload that runs while the call
        // is in flight already sees the item as watched.
        UserDataMemos.remember(itemId, positionMs = 0L, played = true)
        withContext(ioDispatcher) {
            val s = provider.session()
            s.api.playStateApi.markPlayedItem(itemId.toUUID(), s.userId)
        }
    }

    /** Mark a single item back to unwatched with no resume position. */
    suspend fun markUnwatched(itemId: String) {
        UserDataMemos.remember(itemId, positionMs = 0L, played = false)
        withContext(ioDispatcher) {
            val s = provider.session()
            s.api.playStateApi.markUnplayedItem(itemId.toUUID(), s.userId)
        }
    }

    /**
     * Remove only an item's in-progress (resume) position, leaving its watched state
     * untouched, by writing `playbackPositionTicks = 0` via UpdateUserItemData.
     */
    suspend fun clearResume(itemId: String) {
        // watched is not passed, so only the memo's position is reset to zero.
        UserDataMemos.remember(itemId, positionMs = 0L)
        withContext(ioDispatcher) {
            val s = provider.session()
            s.api.itemsApi.updateItemUserData(
                itemId = itemId.toUUID(),
                userId = s.userId,
                data = UpdateUserItemDataDto(playbackPositionTicks = 0L),
            )
        }
    }

    /**
     * Set an item's resume position to [positionMs] (a negative value counts as 0), leaving its
     * watched state untouched. Recorded in [UserDataMemos] first, as [clearResume] does.
     */
    suspend fun setResumePosition(itemId: String, positionMs: Long) {
        val safeMs = positionMs.coerceAtLeast(0L)
        UserDataMemos.remember(itemId, positionMs = safeMs)
        withContext(ioDispatcher) {
            val s = provider.session()
            s.api.itemsApi.updateItemUserData(
                itemId = itemId.toUUID(),
                userId = s.userId,
                data = UpdateUserItemDataDto(playbackPositionTicks = safeMs * TICKS_PER_MS),
            )
        }
    }

    /**
     * Stamp the item as opened now: only its last-played date is written ([nowForUserData]),
     * so the watched state, play count and resume position stay as they are.
     */
    suspend fun stampLastOpened(itemId: String) {
        withContext(ioDispatcher) {
            val s = provider.session()
            s.api.itemsApi.updateItemUserData(
                itemId = itemId.toUUID(),
                userId = s.userId,
                data = UpdateUserItemDataDto(lastPlayedDate = nowForUserData()),
            )
        }
    }

    /** Walks pages until the folder's full set is accumulated (or the server runs out). */
    suspend fun allChildren(
        parentId: String,
        posterWidthPx: Int = POSTER_WIDTH_PX,
        parentKind: String? = null,
    ): List<MediaCard> {
        val all = mutableListOf<MediaCard>()
        // Dedupe by id: overlapping pages could hand the same card back twice.
        val seen = HashSet<String>()
        var start = 0
        while (true) {
            val page = children(parentId, startIndex = start, posterWidthPx = posterWidthPx, parentKind = parentKind)
            all += page.items.filter { seen.add(it.id) }
            // Advances by the raw page size, not the deduped count, so the next startIndex stays
            // aligned with the server's list.
            start += page.items.size
            // If duplicates are dropped, all.size may never reach totalCount; the empty page past
            // the end is what stops the loop then.
            if (page.items.isEmpty() || all.size >= page.totalCount) break
        }
        return all
    }

    /**
     * One page of [parentId]'s items in [sort] order, narrowed by [filter]. A music parent or a
     * playlist named by [parentKind] keeps its natural order instead ([MusicBrowseOrder]).
     */
    private suspend fun fetchChildrenPage(
        parentId: String,
        recursive: Boolean,
        startIndex: Int,
        limit: Int,
        posterWidthPx: Int,
        descending: Boolean = false,
        sort: BrowseSort = if (descending) BrowseSort.NameDesc else BrowseSort.NameAsc,
        filter: BrowseFilter = BrowseFilter.None,
        parentKind: String? = null,
    ): MediaPage = withContext(ioDispatcher) {
        val s = provider.session()
        // A playlist is listed in its own order, so no sort is sent for it.
        val order = if (MusicBrowseOrder.isPlaylist(parentKind)) {
            null
        } else {
            MusicBrowseOrder.childOrder(parentKind) ?: sortKeys(sort)
        }
        val result = s.api.itemsApi.getItems(
            userId = s.userId,
            startIndex = startIndex,
            limit = limit,
            recursive = recursive,
            sortBy = order?.first,
            sortOrder = order?.second,
            parentId = parentId.toUUID(),
            fields = CARD_FIELDS,
            enableUserData = true,
            genres = filter.genreParam(),
            officialRatings = filter.ratingsParam(),
            hasOfficialRating = filter.hasRatingParam(),
            searchTerm = filter.searchParam(),
        ).content
        val cards = result.items.orEmpty().map { dto -> dto.toCard(s, posterWidthPx) }
        // totalRecordCount is the server's count for the whole query, which callers compare
        // against to stop paging.
        MediaPage(cards, result.totalRecordCount)
    }

    /** A page of the user's favorites across every library, by name. */
    suspend fun favorites(
        startIndex: Int = 0,
        limit: Int = PAGE_SIZE,
        posterWidthPx: Int = POSTER_WIDTH_PX,
    ): MediaPage = withContext(ioDispatcher) {
        val s = provider.session()
        val result = s.api.itemsApi.getItems(
            userId = s.userId,
            startIndex = startIndex,
            limit = limit,
            recursive = true,
            isFavorite = true,
            sortBy = listOf(ItemSortBy.SORT_NAME),
            sortOrder = listOf(SortOrder.ASCENDING),
            fields = CARD_FIELDS,
            enableUserData = true,
        ).content
        MediaPage(result.items.orEmpty().map { dto -> dto.toCard(s, posterWidthPx) }, result.totalRecordCount)
    }

    /** The photos under [parentId] (any depth), in [sort] order, at most [limit]. */
    suspend fun photoDescendants(
        parentId: String,
        sort: BrowseSort = BrowseSort.NameAsc,
        limit: Int = PHOTO_REEL_MAX,
    ): List<PhotoStub> = withContext(ioDispatcher) {
        val s = provider.session()
        val order = sortKeys(sort)
        s.api.itemsApi.getItems(
            userId = s.userId,
            parentId = parentId.toUUID(),
            recursive = true,
            includeItemTypes = listOf(BaseItemKind.PHOTO),
            sortBy = order.first,
            sortOrder = order.second,
            limit = limit,
            enableImages = false,
            enableUserData = false,
        ).content.items.orEmpty().map { PhotoStub(it.id.toString(), it.name.orEmpty()) }
    }

    /** The display-ready photo items for [ids], in the order given. */
    suspend fun photoItems(ids: List<String>, posterWidthPx: Int = POSTER_WIDTH_PX): List<PhotoItem> =
        withContext(ioDispatcher) { photoItemsFor(ids, posterWidthPx) }

    /** One wall card for [this] item. */
    private fun BaseItemDto.toCard(s: JellyfinSession, posterWidthPx: Int): MediaCard {
        val dto = this
        val primaryTag = dto.imageTags?.get(ImageType.PRIMARY)
        val seriesId = dto.seriesId
        val seriesTag = dto.seriesPrimaryImageTag
        // The memo overlays the server values. The merged position, not the server's, decides
        // isPaused.
        val (positionMs, played) = UserDataMemos.merge(
            itemId = dto.id.toString(),
            fetchedPositionMs = (dto.userData?.playbackPositionTicks ?: 0L) / TICKS_PER_MS,
            fetchedPlayed = dto.userData?.played ?: false,
        )
        val kind = dto.type.toString()
        return MediaCard(
            id = dto.id.toString(),
            title = dto.name.orEmpty(),
            year = dto.productionYear,
            posterUrl = when {
                // The item's own primary image wins. Without one, the series poster is used
                // when both the series id and its tag are present; otherwise there is no
                // poster.
                primaryTag != null ->
                    s.api.imageApi.getItemImageUrl(
                        itemId = dto.id,
                        imageType = ImageType.PRIMARY,
                        maxWidth = posterWidthPx,
                        tag = primaryTag,
                    )
                seriesId != null && seriesTag != null ->
                    s.api.imageApi.getItemImageUrl(
                        itemId = seriesId,
                        imageType = ImageType.PRIMARY,
                        maxWidth = posterWidthPx,
                        tag = seriesTag,
                    )
                else -> null
            },
            isFolder = dto.isFolder ?: false,
            isPaused = positionMs > 0L,
            played = played,
            itemType = kind,
            primaryAspect = dto.primaryImageAspectRatio?.toFloat(),
            comic = dto.comicRef(),
            music = dto.musicInfo(kind),
            path = dto.path,
            childCount = dto.childCount,
            recursiveItemCount = dto.recursiveItemCount,
            // Only photos get a full-size viewer address.
            photoUrl = if (dto.type == BaseItemKind.PHOTO) photoViewerUrl(dto, s, primaryTag) else null,
            seriesName = dto.seriesName,
            seasonNumber = dto.parentIndexNumber,
            episodeNumber = dto.indexNumber,
        )
    }

    /**
     * A comic ref when the container, else the path, names a comic archive kind
     * ([ComicFile.kindOf]); null for everything else.
     */
    private fun BaseItemDto.comicRef(): ComicRef? {
        val hint = container?.takeIf(String::isNotBlank) ?: path?.takeIf(String::isNotBlank) ?: return null
        ComicFile.kindOf(hint) ?: return null
        return ComicRef(id.toString(), hint, etag)
    }

    /**
     * Audio items and audiobooks (a book's parts too) carry artist/album/duration/gain/container;
     * albums and artists carry the artist (and albums their own name as album); other kinds read null.
     */
    private fun BaseItemDto.musicInfo(kind: String): MusicInfo? =
        when (PlayableMedia.normalizeKind(kind)) {
            "AUDIO", "AUDIOBOOK" -> MusicInfo(
                artist = artists?.firstOrNull()?.takeIf(String::isNotBlank)
                    ?: albumArtist?.takeIf(String::isNotBlank),
                album = album?.takeIf(String::isNotBlank),
                durationMs = (runTimeTicks ?: 0L) / TICKS_PER_MS,
                normalizationGainDb = normalizationGain,
                container = container?.takeIf(String::isNotBlank),
            )
            "MUSICALBUM", "MUSICARTIST" -> MusicInfo(
                artist = albumArtist?.takeIf(String::isNotBlank)
                    ?: artists?.firstOrNull()?.takeIf(String::isNotBlank),
                album = if (type == BaseItemKind.MUSIC_ALBUM) name?.takeIf(String::isNotBlank) else null,
            )
            else -> null
        }

    /** The server's (sortBy, sortOrder) for a Browse [sort]; ties fall back to the sort name. */
    private fun sortKeys(sort: BrowseSort): Pair<List<ItemSortBy>, List<SortOrder>> = when (sort) {
        BrowseSort.NameAsc -> listOf(ItemSortBy.SORT_NAME) to listOf(SortOrder.ASCENDING)
        BrowseSort.NameDesc -> listOf(ItemSortBy.SORT_NAME) to listOf(SortOrder.DESCENDING)
        BrowseSort.Recent -> listOf(ItemSortBy.DATE_CREATED, ItemSortBy.SORT_NAME) to
            listOf(SortOrder.DESCENDING, SortOrder.ASCENDING)
        BrowseSort.Release -> listOf(ItemSortBy.PREMIERE_DATE, ItemSortBy.SORT_NAME) to
            listOf(SortOrder.DESCENDING, SortOrder.ASCENDING)
        BrowseSort.Rating -> listOf(ItemSortBy.COMMUNITY_RATING, ItemSortBy.SORT_NAME) to
            listOf(SortOrder.DESCENDING, SortOrder.ASCENDING)
    }

    // The Browse filter as the server's query parameters; null sends nothing.
    private fun BrowseFilter.genreParam(): List<String>? =
        genre?.trim()?.takeIf(String::isNotEmpty)?.let { listOf(it) }

    private fun BrowseFilter.ratingsParam(): List<String>? =
        rating?.takeIf { !it.isNoRating }?.ratings?.takeIf { it.isNotEmpty() }

    // The no-rating bucket asks for items without an official rating.
    private fun BrowseFilter.hasRatingParam(): Boolean? = if (rating?.isNoRating == true) false else null

    private fun BrowseFilter.searchParam(): String? = search.takeIf(String::isNotEmpty)

    /**
     * Full detail for a single title. One `getItem` round trip carries the synopsis,
     * runtime, ratings AND the resume state (`userData`). The codec/quality line is
     * not fetched here — see [mediaFlags].
     */
    suspend fun itemDetail(
        itemId: String,
        backdropWidthPx: Int = BACKDROP_WIDTH_PX,
        posterWidthPx: Int = POSTER_WIDTH_PX,
    ): MediaDetail = withContext(ioDispatcher) {
        val s = provider.session()
        val dto = s.api.userLibraryApi.getItem(itemId.toUUID(), s.userId).content
        // Drop the cached watched/resume overlay for this title so it doesn't fight
        // the fresh server data. Kept when returning from the player, so the
        // post-exit re-fetch still sees the optimistic write.
        if (PlaybackMemos.peekExit(itemId) == null) UserDataMemos.forget(itemId)
        val kind = dto.type.toString()
        MediaDetail(
            id = dto.id.toString(),
            title = dto.name.orEmpty(),
            year = dto.productionYear,
            overview = dto.overview,
            runtimeMs = (dto.runTimeTicks ?: 0L) / TICKS_PER_MS,
            genres = dto.genres.orEmpty(),
            officialRating = dto.officialRating,
            communityRating = dto.communityRating,
            posterUrl = dto.imageTags?.get(ImageType.PRIMARY)?.let {
                s.api.imageApi.getItemImageUrl(
                    itemId = dto.id, imageType = ImageType.PRIMARY,
                    maxWidth = posterWidthPx, tag = it,
                )
            },
            backdropUrl = dto.backdropImageTags?.firstOrNull()?.let {
                s.api.imageApi.getItemImageUrl(
                    itemId = dto.id, imageType = ImageType.BACKDROP,
                    maxWidth = backdropWidthPx, tag = it,
                )
            },
            isFolder = dto.isFolder ?: false,
            resumePositionMs = (dto.userData?.playbackPositionTicks ?: 0L) / TICKS_PER_MS,
            played = dto.userData?.played ?: false,
            itemType = kind,
            primaryAspect = dto.primaryImageAspectRatio?.toFloat(),
            comic = dto.comicRef(),
            music = dto.musicInfo(kind),
            path = dto.path,
            photoUrl = if (dto.type == BaseItemKind.PHOTO) {
                photoViewerUrl(dto, s, dto.imageTags?.get(ImageType.PRIMARY))
            } else {
                null
            },
            seriesName = dto.seriesName,
            seasonNumber = dto.parentIndexNumber,
            episodeNumber = dto.indexNumber,
            // Provider ids with blank values are dropped.
            externalIds = dto.providerIds.orEmpty().mapNotNull { (key, value) ->
                value?.takeIf(String::isNotBlank)?.let { key to it }
            }.toMap(),
            people = dto.people.orEmpty().map { it.toPerson(s, posterWidthPx) },
            childCount = dto.childCount,
        )
    }

    /** One cast or crew credit, with its portrait when the server has one. */
    private fun BaseItemPerson.toPerson(s: JellyfinSession, widthPx: Int): Person = Person(
        id = id.toString(),
        name = name.orEmpty(),
        role = role,
        credit = when (type) {
            PersonKind.ACTOR -> CreditKind.ACTOR
            PersonKind.GUEST_STAR -> CreditKind.GUEST
            PersonKind.DIRECTOR -> CreditKind.DIRECTOR
            PersonKind.WRITER -> CreditKind.WRITER
            PersonKind.PRODUCER -> CreditKind.PRODUCER
            PersonKind.COMPOSER -> CreditKind.COMPOSER
            PersonKind.ARTIST, PersonKind.ALBUM_ARTIST -> CreditKind.ARTIST
            PersonKind.UNKNOWN -> CreditKind.UNKNOWN
            else -> CreditKind.CREW
        },
        portraitUrl = primaryImageTag?.let {
            s.api.imageApi.getItemImageUrl(itemId = id, imageType = ImageType.PRIMARY, maxWidth = widthPx, tag = it)
        },
    )

    /**
     * The resolution / video-codec / aspect / audio chips for the title meta line,
     * read from the streams of the item's first media source, plus the item's
     * community rating. Flags are null when the matching stream or value is missing.
     */
    suspend fun mediaFlags(itemId: String): MediaFlags = withContext(ioDispatcher) {
        val s = provider.session()
        val dto = s.api.userLibraryApi.getItem(itemId.toUUID(), s.userId).content
        // Only the first media source is read; if there is none, both streams are null and so are
        // their flags.
        val streams = dto.mediaSources?.firstOrNull()?.mediaStreams.orEmpty()
        val video = streams.firstOrNull { it.type == MediaStreamType.VIDEO }
        val audio = streams.firstOrNull { it.type == MediaStreamType.AUDIO }
        MediaFlags(
            resolutionLabel = video?.let { v ->
                val w = v.width ?: 0
                val h = v.height ?: 0
                // Only an all-zero size gives null. One known dimension still gets a label, e.g.
                // 1920×0 becomes "1080p".
                if (w == 0 && h == 0) null else resolutionLabel(w, h)
            },
            videoCodec = video?.codec?.let(::videoCodecLabel),
            // The stream's display aspect ratio (e.g. "2.39:1", "16:9"); blank
            // values become null.
            aspectRatio = video?.aspectRatio?.takeIf { it.isNotBlank() },
            audioCodec = audio?.codec?.let(::audioCodecLabel),
            // Common layouts get their standard label ("5.1"); other counts
            // show as "N ch".
            audioChannelsLabel = audio?.channels?.let(::channelsLabel),
            communityRating = dto.communityRating,
        )
    }

    /**
     * The resume row: the server's in-progress video items, in server order.
     * Items whose merged resume position is zero are dropped.
     */
    suspend fun resumeItems(
        limit: Int = RESUME_LIMIT,
        posterWidthPx: Int = POSTER_WIDTH_PX,
    ): List<MediaCard> = withContext(ioDispatcher) {
        val s = provider.session()
        val result = s.api.itemsApi.getResumeItems(
            userId = s.userId,
            limit = limit,
            fields = listOf(ItemFields.PRIMARY_IMAGE_ASPECT_RATIO),
            mediaTypes = listOf(MediaType.VIDEO),
            enableUserData = true,
            enableImages = true,
        ).content
        result.items.orEmpty().mapNotNull { dto ->
            val (positionMs, watched) = UserDataMemos.merge(
                itemId = dto.id.toString(),
                fetchedPositionMs = (dto.userData?.playbackPositionTicks ?: 0L) / TICKS_PER_MS,
                fetchedPlayed = dto.userData?.played ?: false,
            )
            // Items the memo reports as cleared (position 0) drop out of the row even before the
            // server catches up.
            if (positionMs <= 0L) null else MediaCard(
                id = dto.id.toString(),
                title = dto.name.orEmpty(),
                year = dto.productionYear,
                posterUrl = dto.imageTags?.get(ImageType.PRIMARY)?.let {
                    s.api.imageApi.getItemImageUrl(
                        itemId = dto.id, imageType = ImageType.PRIMARY,
                        maxWidth = posterWidthPx, tag = it,
                    )
                },
                isFolder = false,
                isPaused = true,
                played = watched,
                itemType = dto.type.toString(),
                primaryAspect = dto.primaryImageAspectRatio?.toFloat(),
                seriesName = dto.seriesName,
                seasonNumber = dto.parentIndexNumber,
                episodeNumber = dto.indexNumber,
            )
        }
    }

    /**
     * Either dimension can reach a tier, so wide crops still rank by width: 3840×1600 gives "4K"
     * and 1920×800 gives "1080p".
     */
    private fun resolutionLabel(width: Int, height: Int): String = when {
        width >= 3840 || height >= 2160 -> "4K"
        width >= 1920 || height >= 1080 -> "1080p"
        width >= 1280 || height >= 720 -> "720p"
        width >= 1024 || height >= 576 -> "576p"
        else -> "480p"
    }

    /**
     * Locale.ROOT keeps the case mapping the same on every device locale. Under a Turkish locale,
     * for example, 'i' would not uppercase to 'I'.
     */
    private fun videoCodecLabel(codec: String): String = when (codec.lowercase(Locale.ROOT)) {
        "avc", "h264" -> "H.264"
        "h265", "hevc" -> "HEVC"
        else -> codec.uppercase(Locale.ROOT)
    }

    private fun audioCodecLabel(codec: String): String = when (codec.lowercase(Locale.ROOT)) {
        "dca", "dts" -> "DTS"
        else -> codec.uppercase(Locale.ROOT)
    }

    /**
     * Channel counts map to layouts: 6 is shown as "5.1" and 8 as "7.1". Any other count, e.g. 3,
     * shows as "3 ch".
     */
    private fun channelsLabel(channels: Int): String = when (channels) {
        1 -> "1.0"
        2 -> "2.0"
        6 -> "5.1"
        8 -> "7.1"
        else -> "$channels ch"
    }

    private companion object {
        const val PAGE_SIZE = 100
        const val RESUME_LIMIT = 24
        /**
         * Default width in pixels asked of the image endpoint through maxWidth.
         */
        const val POSTER_WIDTH_PX = 360
        const val BACKDROP_WIDTH_PX = 1280
        /** The most photos walked for a photo reel. */
        const val PHOTO_REEL_MAX = 15_000
        /**
         * 10_000 ticks of 100 ns make one millisecond.
         */
        const val TICKS_PER_MS = 10_000L

        /** Fields requested for wall cards. */
        val CARD_FIELDS = listOf(
            ItemFields.PRIMARY_IMAGE_ASPECT_RATIO,
            ItemFields.PATH,
            ItemFields.CHILD_COUNT,
            ItemFields.RECURSIVE_ITEM_COUNT,
            ItemFields.ETAG,
        )
    }
}
