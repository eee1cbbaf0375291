package com.calrolia.tv.source.emby

import com.calrolia.tv.comics.ComicFile
import com.calrolia.tv.comics.ComicRef
import com.calrolia.tv.data.MetadataAttribution
import com.calrolia.tv.data.PlaybackMemos
import com.calrolia.tv.data.UserDataMemos
import com.calrolia.tv.data.ioDispatcher
import com.calrolia.tv.library.MusicLabel
import com.calrolia.tv.model.BrowseFilter
import com.calrolia.tv.model.BrowseSort
import com.calrolia.tv.model.Library
import com.calrolia.tv.model.MediaCard
import com.calrolia.tv.model.MediaDetail
import com.calrolia.tv.model.MediaFlags
import com.calrolia.tv.model.MediaPage
import com.calrolia.tv.model.MusicInfo
import com.calrolia.tv.model.PlayableMedia
import com.calrolia.tv.photos.PhotoItem
import com.calrolia.tv.photos.PhotoStub
import com.calrolia.tv.purchased.PurchasedImportOutcome
import com.calrolia.tv.source.MediaCatalog
import kotlinx.coroutines.withContext

/**
 * [MediaCatalog] backed by an Emby server: library views, paged item walls, child lists,
 * resume/favorites rows, photos, item detail and watched/resume writes.
 */
class EmbyCatalog(
    private val sessions: EmbyMediaSessionProvider,
    private val folders: EmbyFolderCollapse = EmbyFolderCollapse(),
    private val music: EmbyMusicDirectories = EmbyMusicDirectories(),
) : MediaCatalog {

    /** All network and decode work runs on the IO dispatcher. */
    private val io get() = ioDispatcher

    /** Type-shipped kind, else Folder/Video by the folder flag. */
    private fun itemType(embyType: String?, isFolder: Boolean): String =
        SEAM_ITEM_KINDS[PlayableMedia.normalizeKind(embyType)] ?: if (isFolder) "Folder" else "Video"

    /** Trimmed, lowercased collection type when it is a known one, else null. */
    private fun collectionType(raw: String?): String? = raw?.trim()?.lowercase()
        ?.takeIf { it in SEAM_COLLECTION_TYPES }

    /**
     * Any failure, including a blank name, yields null instead of an exception.
     */
    override suspend fun currentUserName(): String? = withContext(io) {
        runCatching {
            val scope = sessions.scoped()
            EmbyJson.decode(EmbyUser.serializer(), scope.conn.getJson("/Users/${scope.userId}")).name
        }.getOrNull()?.takeIf(String::isNotBlank)
    }

    override suspend fun libraries(): List<Library> = withContext(io) {
        val scope = sessions.scoped()
        // Views with a missing name get an empty string. An unrecognised collection type becomes
        // null.
        page(scope, "/Users/${scope.userId}/Views").items.map {
            Library(it.id, it.name.orEmpty(), collectionType(it.collectionType))
        }
    }

    override suspend fun libraryGenres(libraryId: String): List<String> = withContext(io) {
        // Best-effort: a failed read yields an empty genre list
        runCatching {
            val scope = sessions.scoped()
            page(
                scope, "/Genres", listOf(
                    "UserId" to scope.userId,
                    "ParentId" to libraryId,
                    "Recursive" to "true",
                    "SortBy" to "SortName",
                    "SortOrder" to ASCENDING,
                    "EnableImages" to "false",
                ),
            ).items.mapNotNull { it.name?.trim()?.takeIf(String::isNotEmpty) }.distinct()
        }.getOrElse { emptyList() }
    }

    /**
     * Name-initial index for a library view: a paged SortName/Path sweep with the wall's filter and
     * recursion, bucketed client-side by [MusicLabel.letterIndex].
     */
    override suspend fun libraryLetterIndex(libraryId: String, descending: Boolean, filter: BrowseFilter):
        Map<Char, Int> = withContext(io) {
        val scope = sessions.scoped()
        val sort = if (descending) BrowseSort.NameDesc else BrowseSort.NameAsc
        val keys = mutableListOf<String>()
        // Counts an item only once, by id, if a later page repeats it after the server's order
        // shifts.
        val seen = HashSet<String?>()
        var start = 0
        var guard = 0
        // The sweep stops at the first empty page, once `start` reaches the server's total, or
        // after MAX_PAGE_WALK pages. At 500 items per page the index therefore counts at most
        // 100,000 items.
        while (guard++ < MAX_PAGE_WALK) {
            val pageResult = page(
                scope, "/Users/${scope.userId}/Items",
                // Same recursion rule as [items], so the index covers what the wall shows
                listOf("ParentId" to libraryId, "Recursive" to forcesRecursive(filter).toString()) +
                    sortParams(sort) + listOf(
                    "Fields" to SWEEP_FIELDS,
                    "EnableImages" to "false",
                    "EnableUserData" to "false",
                    "StartIndex" to start.toString(),
                    "Limit" to SWEEP_PAGE.toString(),
                ) + filterParams(filter),
            )
            // The initial is taken from SortName when the server sends one, else from the display
            // name, so a leading article stripped from SortName does not set the bucket.
            pageResult.items.forEach { if (seen.add(it.id)) keys.add(it.sortName ?: it.name.orEmpty()) }
            start += pageResult.items.size
            // Advances by the number of rows actually returned, so a short page cannot skip items.
            if (pageResult.items.isEmpty() || start >= pageResult.totalRecordCount) break
        }
        MusicLabel.letterIndex(keys)
    }

    override suspend fun items(
        libraryId: String,
        startIndex: Int,
        limit: Int,
        posterWidthPx: Int,
        sort: BrowseSort,
        filter: BrowseFilter,
    ): MediaPage = withContext(io) {
        childrenPage(
            sessions.scoped(), libraryId, forcesRecursive(filter), startIndex, limit, posterWidthPx,
            sort, filter,
        )
    }

    override suspend fun children(
        parentId: String,
        startIndex: Int,
        limit: Int,
        posterWidthPx: Int,
        parentKind: String?,
    ): MediaPage = withContext(io) {
        val scope = sessions.scoped()
        // Album/artist natural order, else the music directories' album order
        val order = naturalOrder(parentKind) ?: music.albumOrderFor(scope, parentId, parentKind)
        // Natural order, when present, replaces the sort params entirely for this listing.
        val direct = childrenPage(scope, parentId, recursive = false, startIndex, limit, posterWidthPx, natural = order)
        // Direct children first; an empty direct listing (e.g. a series whose episodes sit under
        // seasons) falls back to a recursive walk
        if (direct.totalCount > 0) {
            direct
        } else {
            // The fallback reuses the same startIndex and limit, so paging through a recursive
            // listing works the same as paging through a direct one.
            childrenPage(scope, parentId, recursive = true, startIndex, limit, posterWidthPx, natural = order)
        }
    }

    /** Every child of [parentId], walked in pages through [children] and deduplicated by id. */
    override suspend fun allChildren(parentId: String, posterWidthPx: Int, parentKind: String?): List<MediaCard> {
        val out = LinkedHashMap<String, MediaCard>()
        var start = 0
        // Starts unbounded so the first page always loads, then takes the server's count from that
        // page.
        var total = Int.MAX_VALUE
        var guard = 0
        while (start < total && guard++ < MAX_PAGE_WALK) {
            // Fixed pages of 100. With the MAX_PAGE_WALK guard the walk returns at most 20,000
            // children. Each call repeats the direct-or-recursive choice in [children].
            val pageResult = children(parentId, start, 100, posterWidthPx, parentKind)
            if (pageResult.items.isEmpty()) break
            total = pageResult.totalCount
            // Keeps the first copy of a repeated id. The LinkedHashMap preserves the order of
            // first appearance.
            pageResult.items.forEach { out.putIfAbsent(it.id, it) }
            start += pageResult.items.size
        }
        return out.values.toList()
    }

    /**
     * Cards are filtered after the local memos are merged, so an item whose memo cleared its
     * position drops out. The result can then be shorter than `limit`.
     */
    override suspend fun resumeItems(limit: Int, posterWidthPx: Int): List<MediaCard> = withContext(io) {
        val scope = sessions.scoped()
        page(
            scope,
            "/Users/${scope.userId}/Items/Resume",
            listOf(
                "Recursive" to "true",
                "MediaTypes" to "Video",
                "SortBy" to "DatePlayed",
                "SortOrder" to DESCENDING,
                "Fields" to WALL_FIELDS,
                "EnableUserData" to "true",
                "Limit" to limit.toString(),
            ),
        ).items.map { it.toCard(scope.conn, posterWidthPx) }
            .filter { it.isPaused }
            .distinctBy { it.id }
            .take(limit)
    }

    override suspend fun favorites(startIndex: Int, limit: Int, posterWidthPx: Int): MediaPage = withContext(io) {
        val scope = sessions.scoped()
        page(
            scope,
            "/Users/${scope.userId}/Items",
            listOf("Recursive" to "true", "Filters" to "IsFavorite") + sortParams(BrowseSort.NameAsc) + listOf(
                "Fields" to WALL_FIELDS,
                "EnableUserData" to "true",
                "StartIndex" to startIndex.toString(),
                "Limit" to limit.toString(),
            ),
        ).toPage(scope.conn, posterWidthPx)
    }

    /**
     * No StartIndex is sent, so this returns only the first `limit` photos in the chosen sort.
     */
    override suspend fun photoDescendants(parentId: String, sort: BrowseSort, limit: Int): List<PhotoStub> =
        withContext(io) {
            val scope = sessions.scoped()
            page(
                scope,
                "/Users/${scope.userId}/Items",
                listOf(
                    "ParentId" to parentId,
                    "Recursive" to "true",
                    "IncludeItemTypes" to PHOTO_KIND,
                ) + sortParams(sort) + listOf(
                    "EnableImages" to "false",
                    "EnableUserData" to "false",
                    "Limit" to limit.toString(),
                ),
            ).items.map { PhotoStub(it.id, it.title()) }
        }

    override suspend fun photoItems(ids: List<String>, posterWidthPx: Int): List<PhotoItem> = withContext(io) {
        // An empty list returns before a session is scoped or any request is made.
        if (ids.isEmpty()) return@withContext emptyList()
        val scope = sessions.scoped()
        // Limit equals ids.size, so one page holds every requested id; results keep the order of
        // [ids] and drop ids the server did not return.
        val byId = page(
            scope,
            "/Users/${scope.userId}/Items",
            listOf(
                "Ids" to ids.joinToString(","),
                "Fields" to PHOTO_FIELDS,
                "EnableUserData" to "false",
                "Limit" to ids.size.toString(),
            ),
        ).items.associateBy { it.id }
        ids.mapNotNull(byId::get).map { item ->
            val tag = item.imageTags[IMAGE_PRIMARY]
            // Both URLs are null when the item has no primary image tag. The full-size URL is
            // bounded by a 1920×1920 box.
            PhotoItem(
                itemId = item.id,
                label = item.title(),
                tileUrl = tag?.let { scope.conn.photoImageUrl(item.id, it, posterWidthPx) },
                fullUrl = tag?.let { scope.conn.photoImageUrl(item.id, it, PHOTO_WIDTH_PX, PHOTO_HEIGHT_PX) },
            )
        }
    }

    override suspend fun itemDetail(itemId: String, backdropWidthPx: Int, posterWidthPx: Int): MediaDetail =
        withContext(io) {
            val scope = sessions.scoped()
            val dto = item(scope, itemId)
            // Without a pending playback exit, the local user-data memo is dropped
            if (PlaybackMemos.peekExit(itemId) == null) {
                UserDataMemos.forget(itemId)
            }
            val (positionMs, isPlayed) = dto.userData()
            val kind = itemType(dto.type, dto.isFolder)
            // Runtime converts from ticks, and a missing runtime becomes 0. For example,
            // 72,000,000,000 ticks is 7,200,000 ms, or two hours. Only the first backdrop tag is
            // used, and provider ids with blank values are dropped.
            MediaDetail(
                dto.id,
                dto.title(),
                dto.productionYear,
                dto.overview,
                (dto.runTimeTicks ?: 0L) / TICKS_PER_MS,
                dto.genres,
                dto.officialRating,
                dto.communityRating,
                dto.posterUrl(scope.conn, posterWidthPx, kind),
                dto.backdropImageTags.firstOrNull()?.let {
                    scope.conn.imageUrl(dto.id, IMAGE_BACKDROP, it, backdropWidthPx)
                },
                dto.isFolder,
                positionMs,
                isPlayed,
                kind,
                dto.primaryImageAspectRatio?.toFloat(),
                dto.comicRef(),
                dto.musicInfo(kind),
                dto.path,
                dto.photoViewerUrl(scope.conn, kind),
                externalIds = dto.providerIds.mapNotNull { (key, value) ->
                    value?.takeIf(String::isNotBlank)?.let { key to it }
                }.toMap(),
            )
        }

    override suspend fun mediaFlags(itemId: String): MediaFlags = withContext(io) {
        val scope = sessions.scoped()
        val dto = item(scope, itemId)
        // The first media source's streams when it lists any, else the item's own
        val streams = dto.mediaSources.firstOrNull()?.mediaStreams?.takeIf { it.isNotEmpty() } ?: dto.mediaStreams
        val video = streams.firstOrNull { it.type.equals("Video", ignoreCase = true) }
        val audio = streams.firstOrNull { it.type.equals("Audio", ignoreCase = true) }
        MediaFlags(
            video?.let { v ->
                val w = v.width ?: 0
                val h = v.height ?: 0
                // Only unknown or zero for both dimensions yields no label. A single known
                // dimension still classifies, so width 1920 with height 0 gives "1080p".
                if (w == 0 && h == 0) null else resolutionLabel(w, h)
            },
            video?.codec?.takeIf(String::isNotBlank)?.let { videoCodecLabel(it) },
            video?.aspectRatio?.takeIf(String::isNotBlank),
            audio?.codec?.takeIf(String::isNotBlank)?.let { audioCodecLabel(it) },
            audio?.channels?.let { channelsLabel(it) },
            dto.communityRating,
        )
    }

    override suspend fun markWatched(itemId: String) {
        // Local memo first, then the server write
        UserDataMemos.remember(itemId, 0L, true)
        withContext(io) { playedItem(itemId, played = true) }
    }

    override suspend fun markUnwatched(itemId: String) {
        // Local memo first, then the server write
        UserDataMemos.remember(itemId, 0L, false)
        withContext(io) { playedItem(itemId, played = false) }
    }

    /** Sets or clears the played flag; the returned user data, when it decodes, is merged into the memos. */
    private suspend fun playedItem(itemId: String, played: Boolean) {
        val scope = sessions.scoped()
        val body = scope.conn.getJson(
            "/Users/${scope.userId}/PlayedItems/$itemId",
            method = if (played) "POST" else "DELETE",
        )
        // The server write has already returned by this point. A body that fails to decode only
        // skips the memo merge and does not fail the call.
        runCatching { EmbyJson.decode(EmbyUserData.serializer(), body) }.getOrNull()?.let { fresh ->
            UserDataMemos.merge(itemId, fresh.playbackPositionTicks / TICKS_PER_MS, fresh.played)
        }
    }

    override suspend fun clearResume(itemId: String) = setResumePosition(itemId, 0L)

    override suspend fun setResumePosition(itemId: String, positionMs: Long) {
        // Negative positions are clamped to 0 before they reach either the memo or the server.
        val safeMs = positionMs.coerceAtLeast(0L)
        UserDataMemos.remember(itemId, safeMs)
        withContext(io) {
            val scope = sessions.scoped()
            // The write carries the played flag too, so the server's current value is kept
            val played = runCatching { item(scope, itemId).userData?.played }.getOrNull() ?: false
            // Milliseconds convert to ticks for the write, so 90,000 ms is sent as 900,000,000
            // ticks.
            scope.conn.getJson(
                "/Users/${scope.userId}/Items/$itemId/UserData",
                method = "POST",
                jsonBody = EmbyJson.encode(EmbyUserDataWrite.serializer(), EmbyUserDataWrite(safeMs * TICKS_PER_MS, played)),
            )
        }
    }

    /**
     * One server-sorted page of a parent's items, folder-collapsed and mapped to cards. [natural]
     * replaces the [sort] order when given.
     */
    private suspend fun childrenPage(
        scope: EmbyScope,
        parentId: String,
        recursive: Boolean,
        startIndex: Int,
        limit: Int,
        posterWidthPx: Int,
        sort: BrowseSort = BrowseSort.NameAsc,
        filter: BrowseFilter = BrowseFilter.None,
        natural: List<Pair<String, String>>? = null,
    ): MediaPage {
        val raw = page(
            scope,
            "/Users/${scope.userId}/Items",
            listOf(
                "ParentId" to parentId,
                "Recursive" to recursive.toString(),
            ) + (natural ?: sortParams(sort)) + listOf(
                "Fields" to WALL_FIELDS,
                "EnableUserData" to "true",
                "StartIndex" to startIndex.toString(),
                "Limit" to limit.toString(),
            ) + filterParams(filter),
        )
        // The page total is the server's raw count, not the number of rows left after folder
        // collapsing.
        val rows = folders.apply(scope, raw.items)
        val cards = rows.map { it.toCard(conn = scope.conn, posterWidthPx = posterWidthPx) }
        return MediaPage(cards, raw.totalRecordCount)
    }

    /** A [BrowseSort] as Emby SortBy/SortOrder params, tiebreak appended by [pairSort]. */
    private fun sortParams(sort: BrowseSort): List<Pair<String, String>> = pairSort(
        when (sort) {
            // Every sort below also gets the disc/track tiebreak from [pairSort].
            BrowseSort.NameAsc -> listOf("SortName" to ASCENDING)
            BrowseSort.NameDesc -> listOf("SortName" to DESCENDING)
            // SortName breaks ties on the primary key, so items sharing a date or rating keep a
            // stable order.
            BrowseSort.Recent -> listOf("DateCreated" to DESCENDING, "SortName" to ASCENDING)
            BrowseSort.Release -> listOf("PremiereDate" to DESCENDING, "SortName" to ASCENDING)
            BrowseSort.Rating -> listOf("CommunityRating" to DESCENDING, "SortName" to ASCENDING)
        },
    )

    /**
     * Natural order for music parents; null → the sort-ordered fallback. Albums take disc/track
     * number then SortName; artists take AlbumArtist then SortName.
     */
    private fun naturalOrder(parentKind: String?): List<Pair<String, String>>? = when (
        PlayableMedia.normalizeKind(
            parentKind,
        )
    ) {
        "MUSICALBUM" -> ALBUM_TRACK_ORDER
        "MUSICARTIST" -> pairSort(
            listOf("AlbumArtist" to ASCENDING, "SortName" to ASCENDING),
        )
        else -> null
    }

    /** A [BrowseFilter] as Genres / HasOfficialRating / OfficialRatings / SearchTerm params. */
    private fun filterParams(filter: BrowseFilter): List<Pair<String, String>> = buildList {
        // A blank or whitespace-only genre sends no Genres filter.
        filter.genre?.trim()?.takeIf(String::isNotEmpty)?.let { add("Genres" to it) }
        filter.rating?.let { bucket ->
            when {
                // NR means items without an official rating
                bucket.isNoRating -> add("HasOfficialRating" to "false")
                // Multiple ratings are sent as one pipe-separated value, e.g. "PG|PG-13".
                bucket.ratings.isNotEmpty() -> add("OfficialRatings" to bucket.ratings.joinToString("|"))
            }
        }
        // The search text is sent as given, without trimming.
        if (filter.search.isNotEmpty()) add("SearchTerm" to filter.search)
    }

    /** Searching always walks the library recursively. */
    private fun forcesRecursive(filter: BrowseFilter): Boolean = filter.isSearching

    private fun EmbyItemsPage.toPage(conn: EmbyConnection, posterWidthPx: Int) =
        MediaPage(items.map { it.toCard(conn, posterWidthPx) }, totalRecordCount)

    private fun EmbyItem.toCard(conn: EmbyConnection, posterWidthPx: Int): MediaCard {
        val (resumeMs, isWatched) = userData()
        val kind = itemType(type, isFolder)
        return MediaCard(
            id = id,
            title = title(),
            year = productionYear,
            posterUrl = posterUrl(conn, posterWidthPx, kind),
            isFolder = isFolder,
            isPaused = resumeMs > 0L,
            played = isWatched,
            itemType = kind,
            primaryAspect = primaryImageAspectRatio?.toFloat(),
            comic = comicRef(),
            music = musicInfo(kind),
            path = path,
            childCount = childCount,
            photoUrl = photoViewerUrl(conn, kind),
            seriesName = seriesName,
            seasonNumber = parentIndexNumber,
            episodeNumber = indexNumber,
        )
    }

    /** (resume ms, watched) from the item's UserData (ticks → ms), merged with the local memos. */
    private fun EmbyItem.userData(): Pair<Long, Boolean> {
        // Ticks convert to milliseconds, and missing user data reads as position 0 and not played.
        val ms = (userData?.playbackPositionTicks ?: 0L) / TICKS_PER_MS
        return UserDataMemos.merge(id, ms, userData?.played ?: false)
    }

    /** Display title; a blank or missing name reads as [UNTITLED]. */
    internal fun EmbyItem.title(): String = name?.takeIf(String::isNotBlank) ?: UNTITLED

    /**
     * A comic ref when the container, else the path, resolves to a comic archive kind through
     * [ComicFile.kindOf]; null for everything else.
     */
    private fun EmbyItem.comicRef(): ComicRef? {
        // The container wins over the path. If both are blank or missing, the item is not a comic.
        val hint = container?.takeIf(String::isNotBlank) ?: path?.takeIf(String::isNotBlank) ?: return null
        // The kind only gates the result. The ref stores the raw hint, not the resolved kind.
        ComicFile.kindOf(hint) ?: return null
        return ComicRef(id, hint, etag)
    }

    /**
     * Poster artwork: the item's own primary image (photo-sized for photos), else the series poster,
     * else the inherited primary image of its owner.
     */
    private fun EmbyItem.posterUrl(conn: EmbyConnection, widthPx: Int, kind: String? = null): String? {
        // Photos go through the photo image URL. Every other kind uses the generic primary image
        // URL.
        imageTags["Primary"]?.let { tag ->
            return if (kind == PHOTO_KIND) {
                conn.photoImageUrl(id, tag, widthPx)
            } else {
                conn.imageUrl(id, "Primary", tag, widthPx)
            }
        }
        // The series poster applies only when both the series id and its tag are present.
        if (seriesId != null && seriesPrimaryImageTag != null) {
            return conn.imageUrl(seriesId, "Primary", seriesPrimaryImageTag, widthPx)
        }
        // The inherited image needs both an owner id and a tag. Otherwise there is no poster.
        return primaryImageItemId?.let { owner ->
            primaryImageTag?.let { tag -> conn.imageUrl(owner, "Primary", tag, widthPx) }
        }
    }

    /** Full-size viewer URL for photos with a primary image; null otherwise. */
    private fun EmbyItem.photoViewerUrl(conn: EmbyConnection, kind: String?): String? {
        if (kind != PHOTO_KIND) return null
        val tag = imageTags["Primary"] ?: return null
        return conn.photoImageUrl(id, tag, PHOTO_WIDTH_PX)
    }

    /**
     * Audio items carry artist/album/duration/container; albums and artists carry the artist (and
     * albums their own name as album); other kinds read null.
     */
    private fun EmbyItem.musicInfo(kind: String?): MusicInfo? = when (kind) {
        "Audio" -> MusicInfo(
            artist = artists.firstOrNull()?.takeIf(String::isNotBlank)
                ?: albumArtist?.takeIf(String::isNotBlank),
            album = album?.takeIf(String::isNotBlank),
            durationMs = (runTimeTicks ?: 0L) / TICKS_PER_MS,
            container = container?.takeIf(String::isNotBlank),
        )
        "MusicAlbum", "MusicArtist" -> MusicInfo(
            album = if (kind == "MusicAlbum") name?.takeIf(String::isNotBlank) else null,
            artist = albumArtist?.takeIf(String::isNotBlank)
                ?: artists.firstOrNull()?.takeIf(String::isNotBlank),
            durationMs = 0L,
        )
        else -> null
    }

    /** Typed GET + decode of an items page. */
    internal fun page(scope: EmbyScope, path: String, params: List<Pair<String, String>> = emptyList()) =
        EmbyJson.decode(
            EmbyItemsPage.serializer(),
            scope.conn.getJson(path, params),
        )

    /** Single-item detail read (GET /Users/{uid}/Items/{id} → one [EmbyItem]). */
    private fun item(scope: EmbyScope, itemId: String) = EmbyJson.decode(
        EmbyItem.serializer(),
        scope.conn.getJson("/Users/${scope.userId}/Items/$itemId", listOf("Fields" to DETAIL_FIELDS)),
    )

    companion object {
        /** Emby ticks per millisecond. */
        const val TICKS_PER_MS = 10_000L
        const val ASCENDING = "Ascending"
        const val DESCENDING = "Descending"
        const val IMAGE_PRIMARY = "Primary"
        const val IMAGE_BACKDROP = "Backdrop"
        const val PHOTO_KIND = "Photo"
        // Photos are bounded to a 1920×1920 box so portrait and landscape get the same limit.
        const val PHOTO_WIDTH_PX = 1920
        const val PHOTO_HEIGHT_PX = 1920
        const val PHOTO_FIELDS = "PrimaryImageAspectRatio"
        const val UNTITLED = "(untitled)"

        /** Fields requested for wall cards. */
        const val WALL_FIELDS = "PrimaryImageAspectRatio,Path,ProductionYear,ChildCount,Container,Etag"

        /** Fields the letter-index sweep needs. */
        const val SWEEP_FIELDS = "SortName,Path"

        /** Fields requested for a single-item read. */
        const val DETAIL_FIELDS = "Path,MediaSources,MediaStreams,Overview,ProviderIds,Container,Etag"

        /** Page size of the letter-index sweep. */
        const val SWEEP_PAGE = 500

        /** Safety ceiling on paged walks: a server that keeps advancing can never loop forever. */
        const val MAX_PAGE_WALK = 200

        /** Emby item types keyed by their normalized kind. */
        val SEAM_ITEM_KINDS: Map<String, String> = listOf(
            "Movie", "Series", "Season", "Episode", "MusicArtist", "MusicAlbum", "Audio",
            "AudioBook", "Photo", "PhotoAlbum", "Book", "Video", "MusicVideo", "Trailer",
            "Folder", "CollectionFolder", "BoxSet", "Playlist",
        ).associateBy { PlayableMedia.normalizeKind(it)!! }

        /** Known library collection types; anything else reads as null. */
        val SEAM_COLLECTION_TYPES: Set<String> = setOf(
            "movies", "tvshows", "music", "photos", "books", "boxsets",
            "musicvideos", "homevideos", "livetv", "playlists", "trailers",
            "folders",
        )

        /** Disc/track tiebreak appended to every sort so equal keys page stably. */
        val PAGING_TIEBREAK: List<Pair<String, String>> =
            listOf("ParentIndexNumber" to ASCENDING, "IndexNumber" to ASCENDING)
        // [pairSort] adds nothing here because both tiebreak keys are already named. The params
        // become SortBy "ParentIndexNumber,IndexNumber,SortName", all Ascending.
        val ALBUM_TRACK_ORDER: List<Pair<String, String>> = pairSort(
            listOf("ParentIndexNumber" to ASCENDING, "IndexNumber" to ASCENDING, "SortName" to ASCENDING),
        )

        /**
         * Renders (key, direction) pairs as Emby's comma-separated `SortBy`/`SortOrder` params,
         * appending every [PAGING_TIEBREAK] key the caller didn't already name.
         */
        fun pairSort(keys: List<Pair<String, String>>): List<Pair<String, String>> {
            // Caller keys keep their order and any missing tiebreak keys are appended. NameAsc
            // becomes SortBy "SortName,ParentIndexNumber,IndexNumber" and SortOrder
            // "Ascending,Ascending,Ascending". Both lists always have the same length, so each key
            // lines up with its direction.
            val all = keys + PAGING_TIEBREAK.filterNot { tb -> keys.any { it.first == tb.first } }
            return listOf("SortBy" to all.joinToString(",") { it.first }, "SortOrder" to all.joinToString(",") { it.second })
        }

        /** Resolution tier; either dimension reaching a tier's threshold lands in that tier. */
        fun resolutionLabel(width: Int, height: Int): String = when {
            // Tiers are checked from highest to lowest, so the first match wins. For example,
            // 3840×1600 is 4K by width, and 1440×1080 is 1080p by height.
            width >= 3840 || height >= 2160 -> "4K"
            width >= 1920 || height >= 1080 -> "1080p"
            width >= 1280 || height >= 720 -> "720p"
            width >= 1024 || height >= 576 -> "576p"
            else -> "480p"
        }

        fun videoCodecLabel(codec: String): String = when (codec.lowercase()) {
            "hevc", "h265" -> "HEVC"
            "avc", "h264" -> "H.264"
            else -> codec.uppercase()
        }

        fun audioCodecLabel(codec: String): String = when (codec.lowercase()) {
            "dts", "dca" -> "DTS"
            else -> codec.uppercase()
        }

        // Only 1, 2, 6 and 8 map to layout names. Any other count renders literally, e.g. 3
        // becomes "3 ch".
        fun channelsLabel(channels: Int): String = when (channels) {
            1 -> "1.0"
            2 -> "2.0"
            6 -> "5.1"
            8 -> "7.1"
            else -> "$channels ch"
        }
    }

    /**
     * Delegates to the interface's default implementation, explicitly qualified.
     */
    override suspend fun stampLastOpened(itemId: String) = super<MediaCatalog>.stampLastOpened(itemId)

    override suspend fun importPurchasedCatalog(
        apply: Boolean,
        catalogJson: String,
    ): PurchasedImportOutcome = super<MediaCatalog>.importPurchasedCatalog(apply, catalogJson)

    override suspend fun metadataAttribution(): MetadataAttribution = super<MediaCatalog>.metadataAttribution()
}
