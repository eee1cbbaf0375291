package com.calrolia.tv.source.plex

import com.calrolia.tv.data.MetadataAttribution
import com.calrolia.tv.data.UserDataMemos
import com.calrolia.tv.data.ioDispatcher
import com.calrolia.tv.model.BrowseFilter
import com.calrolia.tv.model.BrowseSort
import com.calrolia.tv.model.Library
import com.calrolia.tv.model.MediaCard
import com.calrolia.tv.model.MediaDetail
import com.calrolia.tv.model.MediaFlags
import com.calrolia.tv.model.MediaPage
import com.calrolia.tv.model.MusicInfo
import com.calrolia.tv.photos.PhotoItem
import com.calrolia.tv.photos.PhotoStub
import com.calrolia.tv.purchased.PurchasedImportOutcome
import com.calrolia.tv.source.MediaCatalog
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Suppress("TooManyFunctions")
class PlexCatalog(
    internal val sessions: PlexMediaSessionProvider,
    private val tracks: PlexTrackIndex = PlexTrackIndex(),
) : MediaCatalog {

    /**
     * Guards cacheConnection, sectionCache, sectionCacheAtMs and indexCache. A Mutex is not
     * reentrant, so sections() must never be called while this lock is held.
     */
    private val treeLock = Mutex()
    private var cacheConnection: PlexConnection? = null
    /**
     * Null until the first fetch for the current connection.
     */
    private var sectionCache: Map<String, PlexSection>? = null
    private var sectionCacheAtMs = 0L

    private val indexCache = LinkedHashMap<String, CachedIndex>()

    /**
     * A null index is a memoized incomplete walk. It stays valid for the same TTL and scannedAt
     * checks as a built one.
     */
    private class CachedIndex(val index: PlexSectionIndex?, val builtAtMs: Long, val scannedAt: Long?)

    /** One Plex library section, pruned to what the folder-tree index needs. */
    private data class PlexSection(
        val id: String,
        val title: String,
        val type: String?,
        val hidden: Boolean,
        val locations: List<String>,
        val scannedAt: Long?,
    )

    /**
     * Unknown or null types display as "Video".
     */
    internal fun itemType(plexType: String?): String = when (plexType?.lowercase()) {
        "movie" -> "Movie"
        "show" -> "Series"
        "season" -> "Season"
        "episode" -> "Episode"
        "album" -> "MusicAlbum"
        "track" -> "Audio"
        "artist" -> "MusicArtist"
        "photo" -> "Photo"
        "photoalbum" -> "PhotoAlbum"
        "clip" -> "Video"
        "playlist" -> "Playlist"
        "collection" -> "BoxSet"
        else -> "Video"
    }

    /** Whether [plexType] is a navigable container. */
    internal fun isFolderType(plexType: String?): Boolean = when (plexType?.lowercase()) {
        "show", "season", "album", "artist", "playlist", "collection", "photoalbum" -> true
        else -> false
    }

    /** Plex's section `type` onto the app's `collectionType`. */
    private fun collectionType(sectionType: String?): String? = when (sectionType?.lowercase()) {
        "movie" -> "movies"
        "show" -> "tvshows"
        "artist" -> "music"
        "photo" -> "photos"
        else -> null
    }

    // No signed-in user name is reported for Plex.
    override suspend fun currentUserName(): String? = null

    override suspend fun libraries(): List<Library> = withContext(ioDispatcher) {
        val conn = sessions.connection()
        // Hidden sections are never listed as libraries.
        sections(conn).values
            .filterNot { it.hidden }
            // `section.type` is "show" for TV, not the "tvshows" the UI keys on.
            .map { Library(it.id, it.title, collectionType(it.type)) }
    }

    override suspend fun libraryGenres(libraryId: String): List<String> = withContext(ioDispatcher) {
        // Any failure, including a missing section, yields no genres instead of an error.
        runCatching {
            sessions.connection()
                .getContainer("/library/sections/$libraryId/genre")
                .directory.mapNotNull { it.title?.trim()?.takeIf(String::isNotEmpty) }.distinct().sorted()
        }.getOrElse { emptyList() }
    }

    // Where each letter's first row stands: the walked folder level, else Plex's per-letter counts summed
    // (PlexCatalogLibraryLetterIndex.kt).
    override suspend fun libraryLetterIndex(
        libraryId: String,
        descending: Boolean,
        filter: BrowseFilter,
    ): Map<Char, Int> = libraryLetterIndex(filter, descending, libraryId)

    private fun pageHeaders(offset: Int, limit: Int): List<Pair<String, String>> =
        listOf("X-Plex-Container-Start" to offset.toString(), "X-Plex-Container-Size" to limit.toString())

    override suspend fun items(
        libraryId: String,
        startIndex: Int,
        limit: Int,
        posterWidthPx: Int,
        sort: BrowseSort,
        filter: BrowseFilter,
    ): MediaPage = withContext(ioDispatcher) {
        val conn = sessions.connection()
        // The folder tree only answers unfiltered browsing; filters go to the server's flat listing.
        if (filterParams(filter).isEmpty()) {
            // Null means not folder-indexed, so the request falls through to the flat /all listing
            // below.
            folderLevel(libraryId, "", sort)?.let { root ->
                return@withContext page(root, conn, libraryId, startIndex, limit, posterWidthPx)
            }
        }
        toPage(
            conn.getContainer(
                "/library/sections/$libraryId/all",
                listOf("includeGuids" to "1") + sortParams(sort) + filterParams(filter),
                pageHeaders(startIndex, limit),
            ),
            conn,
            posterWidthPx,
        )
    }

    override suspend fun children(
        parentId: String,
        startIndex: Int,
        limit: Int,
        posterWidthPx: Int,
        parentKind: String?,
    ): MediaPage = withContext(ioDispatcher) {
        // A synthetic directory id walks straight out of the per-section folder index built from
        // the section's own file paths (PlexFolderIds) — not `/children`, which enumerates a
        // record's real Seasons/Tracks and knows nothing of these invented subdirectories.
        folderChildren(parentId)?.let { (entries, libraryId) ->
            val conn = sessions.connection()
            return@withContext page(entries, conn, libraryId, startIndex, limit, posterWidthPx)
        }
        val conn = sessions.connection()
        val direct = conn.getContainer(
            "/library/metadata/$parentId/children",
            listOf("includeGuids" to "1"),
            pageHeaders(startIndex, limit),
        )
        // No direct children means the record is probed again through /allLeaves with the same
        // paging.
        val total = direct.totalSize ?: direct.size ?: 0
        if (total > 0) toPage(direct, conn, posterWidthPx)
        else toPage(
            conn.getContainer(
                "/library/metadata/$parentId/allLeaves",
                listOf("includeGuids" to "1"),
                pageHeaders(startIndex, limit),
            ),
            conn,
            posterWidthPx,
        )
    }

    // Folder ids come straight from the index; anything else is paged through [children], keyed by
    // id, stopping on an empty page, the reported total, or the page-walk guard.
    override suspend fun allChildren(
        parentId: String,
        posterWidthPx: Int,
        parentKind: String?,
    ): List<MediaCard> = withContext(ioDispatcher) {
        folderChildren(parentId)?.let { (entries, libraryId) ->
            val conn = sessions.connection()
            return@withContext entries.map { toCard(it, conn, libraryId, posterWidthPx) }
        }
        val out = LinkedHashMap<String, MediaCard>()
        var offset = 0
        // Starts unbounded so the first page is fetched before any total is known.
        var total = Int.MAX_VALUE
        var walked = 0
        // The post-increment allows at most MAX_PAGE_WALK pages, for example 200 pages of 100
        // cards, or 20,000 cards.
        while (offset < total && walked++ < MAX_PAGE_WALK) {
            val page = children(parentId, offset, 100, posterWidthPx, parentKind)
            if (page.items.isEmpty()) break
            total = page.totalCount
            // When pages overlap, the first card for an id wins, and insertion order is kept.
            for (card in page.items) out.putIfAbsent(card.id, card)
            offset += page.items.size
        }
        out.values.toList()
    }

    private fun sortParams(sort: BrowseSort): List<Pair<String, String>> {
        val value = when (sort) {
            BrowseSort.NameAsc -> "titleSort:asc"
            BrowseSort.NameDesc -> "titleSort:desc"
            BrowseSort.Recent -> "addedAt:desc"
            BrowseSort.Release -> "originallyAvailableAt:desc"
            BrowseSort.Rating -> "rating:desc"
        }
        return listOf("sort" to value)
    }

    private fun filterParams(filter: BrowseFilter): List<Pair<String, String>> = buildList {
        // The .also block runs whether or not a genre was added, so search applies on its own too.
        filter.genre?.trim()?.takeIf { it.isNotEmpty() }?.let { add("genre" to it) }.also {
            filter.search.trim().takeIf { term -> term.isNotEmpty() }?.let { add("title" to it) }
        }
        filter.rating?.let { bucket ->
            if (bucket.isNoRating) add("contentRating" to "")
            else add("contentRating" to bucket.ratings.joinToString(","))
        }
    }

    private suspend fun sections(conn: PlexConnection, requireFresh: Boolean = false): Map<String, PlexSection> = treeLock.withLock {
        evictIfForeign(conn)
        val cached = sectionCache
        // Reused only when not forced and within the TTL.
        if (cached != null && !requireFresh && fresh(sectionCacheAtMs)) return@withLock cached
        val fetched = runCatching {
            conn.getContainer("/library/sections").directory.associate { row ->
                row.key to PlexSection(
                    id = row.key,
                    title = row.title.takeUnless { it.isNullOrBlank() } ?: row.key,
                    type = row.type,
                    hidden = (row.hidden ?: 0) != 0,
                    // `location` is every root folder the section scans.
                    locations = row.location.mapNotNull { loc -> loc.path?.takeIf(String::isNotBlank) },
                    scannedAt = row.scannedAt,
                )
            }
        }.getOrElse { error ->
            // A failed live refresh keeps serving the sections already known.
            cached ?: throw error
        }
        // A failed refresh that served the cache still restamps it, so the next call within the
        // TTL skips the server.
        sectionCache = fetched
        sectionCacheAtMs = now()
        fetched
    }

    // Every memo is tied to one connection; a server switch must not serve another server's tree
    // under the same section/record ids.
    private fun evictIfForeign(conn: PlexConnection) {
        // Compares by identity, so a new connection object clears every memo even if it points at
        // the same server.
        if (cacheConnection !== conn) {
            cacheConnection = conn
            sectionCache = null
            sectionCacheAtMs = 0L
            indexCache.clear()
        }
    }

    /**
     * Zero means never stamped. A stamp stays fresh for 299,999 ms after it was taken.
     */
    private fun fresh(atMs: Long): Boolean = atMs != 0L && now() - atMs < CACHE_TTL_MS

    private fun now(): Long = System.currentTimeMillis()

    /**
     * The directory listing for [level] ("" = library root) under [libraryId], or null when the
     * library isn't folder-indexed (non-movie section, no locations, incomplete index) or [level]
     * is not a directory of it.
     */
    internal suspend fun folderLevel(libraryId: String, level: String, sort: BrowseSort): List<PlexLevelEntry>? {
        val index = folderIndex(libraryId, sort) ?: return null
        // The root "" is always listable. Any deeper level must be a directory the index holds.
        if (level != "" && !index.holdsDirectory(level)) return null
        return index.entriesAt(level, sort)
    }

    private suspend fun folderChildren(parentId: String): Pair<List<PlexLevelEntry>, String>? {
        val ref = PlexFolderIds.decode(parentId) ?: return null
        // A decodable folder id whose directory is gone yields an empty page, not null. The
        // synthetic id must never reach /children.
        val entries = folderLevel(ref.libraryId, ref.dirPath, BrowseSort.NameAsc) ?: return emptyList<PlexLevelEntry>() to ref.libraryId
        return entries to ref.libraryId
    }

    private suspend fun folderIndex(libraryId: String, sort: BrowseSort): PlexSectionIndex? {
        val conn = sessions.connection()
        // requireFresh makes every index lookup re-read /library/sections, so a changed scannedAt
        // is seen at once. If that fetch fails, the cached sections are still returned.
        val section = sections(conn, requireFresh = true)[libraryId] ?: return null
        // Folder mode is offered for movie sections only.
        if (!section.type.equals("movie", ignoreCase = true)) return null
        // A section without scanned root folders has no filesystem tree to offer.
        if (section.locations.isEmpty()) return null
        val key = "$libraryId|${sort.name}"
        // The lock is released during buildIndex so a long page walk never blocks other callers.
        // Two callers can then build the same key at once, and the later write wins.
        treeLock.withLock {
            evictIfForeign(conn)
            indexCache[key]?.let { cached ->
                if (fresh(cached.builtAtMs) && cached.scannedAt == section.scannedAt) return cached.index
            }
        }
        val built = buildIndex(conn, section, sort)
        // The result is memoized even when the walk was incomplete (null index).
        treeLock.withLock {
            // Checked again after the walk because another caller may have switched connections
            // while the lock was free. The stored entry must belong to the connection that built
            // it.
            evictIfForeign(conn)
            // Evicts the earliest inserted key, which keeps at most MAX_CACHED_INDEXES entries.
            // Re-inserting an existing key does not move it in a LinkedHashMap.
            if (indexCache.size >= MAX_CACHED_INDEXES) indexCache.remove(indexCache.keys.first())
            indexCache[key] = CachedIndex(built, now(), section.scannedAt)
        }
        return built
    }

    private fun buildIndex(conn: PlexConnection, section: PlexSection, sort: BrowseSort): PlexSectionIndex? {
        val collected = ArrayList<PlexMetadata>()
        var offset = 0
        var complete = false
        // The cap is checked before each fetch, so collected can overshoot by up to one page. At
        // 19,999 items one more page of 500 gives 20,499. Leaving the loop through the cap leaves
        // complete false, so no index is built.
        while (collected.size < MAX_TREE_ITEMS) {
            val container = conn.getContainer(
                "/library/sections/${section.id}/all",
                listOf("includeGuids" to "1") + sortParams(sort),
                pageHeaders(offset, WALK_PAGE),
            )
            collected += container.metadata
            // With 1,234 items the pages start at 0, 500 and 1000. After the third page 1,234 >=
            // 1,234 ends the walk as complete.
            val total = container.totalSize ?: container.size ?: collected.size
            // An empty page also ends the walk as complete, so a shrinking listing cannot loop
            // forever.
            if (container.metadata.isEmpty() || collected.size >= total) {
                complete = true
                break
            }
            offset += container.metadata.size
        }
        // An incomplete walk yields no index rather than a partial tree.
        return if (!complete) null
        else PlexSectionIndex(section.id, section.locations, collected)
    }

    private fun page(
        entries: List<PlexLevelEntry>,
        conn: PlexConnection,
        libraryId: String,
        startIndex: Int,
        limit: Int,
        posterWidthPx: Int,
    ): MediaPage = MediaPage(
        entries.drop(startIndex.coerceAtLeast(0)).take(limit.coerceAtLeast(0))
            .map { toCard(it, conn, libraryId, posterWidthPx) },
        entries.size,
    )

    private fun toCard(entry: PlexLevelEntry, conn: PlexConnection, libraryId: String, posterWidthPx: Int): MediaCard = when (entry) {
        is PlexLevelEntry.Item -> toCard(entry.meta, conn, posterWidthPx)
        is PlexLevelEntry.Folder -> MediaCard(
            id = PlexFolderIds.encode(libraryId, entry.dirPath),
            title = entry.title,
            year = null,
            posterUrl = null,
            isFolder = true,
            isPaused = false,
            played = false,
            itemType = "Folder",
            music = null,
            path = entry.dirPath,
            childCount = entry.childCount,
        )
    }

    /**
     * The total falls back from totalSize to the page's size to the number of rows returned.
     */
    private fun toPage(container: PlexMediaContainer, conn: PlexConnection, posterWidthPx: Int): MediaPage = MediaPage(
        container.metadata.map { toCard(it, conn, posterWidthPx) },
        container.totalSize ?: container.size ?: container.metadata.size,
    )

    private fun toCard(meta: PlexMetadata, conn: PlexConnection, posterWidthPx: Int): MediaCard {
        // The in-session memo overrides the server snapshot in both directions (UserDataMemos).
        val (resumeMs, played) = UserDataMemos.merge(meta.ratingKey, meta.viewOffset ?: 0L, (meta.viewCount ?: 0) > 0)
        val kind = itemType(meta.type)
        rememberTrack(meta, conn, kind)
        return MediaCard(
            id = meta.ratingKey,
            title = meta.title?.takeIf { it.isNotBlank() } ?: "(untitled)",
            year = meta.year,
            posterUrl = posterPath(meta)?.let { posterFor(conn, kind, it, posterWidthPx) },
            isFolder = isFolderType(meta.type),
            isPaused = resumeMs > 0,
            played = played,
            itemType = kind,
            music = musicInfo(meta, kind),
            path = meta.media.firstOrNull()?.part?.firstOrNull()?.file,
            // leafCount is the fallback when Plex omits childCount
            childCount = meta.childCount ?: meta.leafCount,
        )
    }

    internal fun posterPath(meta: PlexMetadata): String? =
        meta.thumb ?: meta.parentThumb ?: meta.grandparentThumb

    // Audio cards request square artwork; everything else keeps the plain width-only path.
    internal fun posterFor(conn: PlexConnection, jellyfinType: String, path: String, widthPx: Int): String? =
        if (jellyfinType in AUDIO_KINDS) conn.squareArtworkUrl(path, widthPx)
        else conn.artworkUrl(path, widthPx)

    /**
     * Records an audio record's first part key, container and duration in [tracks], taken from
     * the same fields the browse card already reads. Audio only.
     */
    internal fun rememberTrack(meta: PlexMetadata, conn: PlexConnection, jellyfinType: String) {
        if (jellyfinType != "Audio") return
        val media = meta.media.firstOrNull() ?: return
        val part = media.part.firstOrNull() ?: return
        // A record with no media, part or non-blank part key is not remembered.
        val path = part.key?.takeIf(String::isNotBlank) ?: return
        tracks.remember(
            conn = conn,
            ratingKey = meta.ratingKey,
            track = PlexTrackIndex.Track(
                partKey = path,
                container = media.container ?: part.container,
                // The part's duration first; media-level and record durations only backstop it.
                durationMs = part.duration ?: media.duration ?: meta.duration ?: 0L,
            ),
        )
    }

    internal fun musicInfo(meta: PlexMetadata, jellyfinType: String): MusicInfo? = when (jellyfinType) {
        "MusicArtist" -> MusicInfo(artist = meta.parentTitle ?: meta.grandparentTitle, album = null, durationMs = 0L)
        "MusicAlbum" -> MusicInfo(artist = meta.parentTitle ?: meta.grandparentTitle, album = meta.title, durationMs = 0L)
        "Audio" -> MusicInfo(
            artist = meta.grandparentTitle ?: meta.parentTitle,
            album = meta.parentTitle,
            durationMs = meta.duration ?: 0L,
            container = meta.media.firstOrNull()?.let { it.container ?: it.part.firstOrNull()?.container }
                ?.takeIf(String::isNotBlank),
        )
        else -> null
    }

    override suspend fun itemDetail(itemId: String, backdropWidthPx: Int, posterWidthPx: Int): MediaDetail? =
        withContext(ioDispatcher) { loadItemDetail(itemId, posterWidthPx, backdropWidthPx) }

    override suspend fun mediaFlags(itemId: String): MediaFlags = withContext(ioDispatcher) {
        // A folder has no Media, so it is answered without a request.
        if (PlexFolderIds.isFolderId(itemId)) return@withContext EMPTY_FLAGS
        val meta = sessions.connection().getContainer("/library/metadata/$itemId").metadata.firstOrNull()
        val media = meta?.media?.firstOrNull() ?: return@withContext EMPTY_FLAGS
        MediaFlags(
            resolutionLabel(media.videoResolution),
            media.videoCodec?.uppercase(),
            media.aspectRatio?.let(::formatAspect),
            media.audioCodec?.uppercase(),
            channelLabel(media.audioChannels),
            // Plex's `rating` is the critic score and `audienceRating` the user's; the first present.
            (meta.rating ?: meta.audienceRating)?.toFloat(),
        )
    }

    // Plex's `videoResolution` ("4k", "1080", "sd", …) as a display label.
    private fun resolutionLabel(raw: String?): String? = when (val v = raw?.lowercase()) {
        // Digits gain "p", so "1080" becomes "1080p". Other values are uppercased.
        null, "" -> null
        "4k" -> "4K"
        "sd" -> "SD"
        else -> if (v.all(Char::isDigit)) v + "p" else v.uppercase()
    }

    // Truncated to two decimals, e.g. 2.39 -> "2.39:1".
    private fun formatAspect(ratio: Double): String? {
        if (ratio <= 0.0) return null
        // This truncates, not rounds: 1.777 gives 177 / 100.0 = 1.77, or "1.77:1". 2.0 prints as
        // "2.0:1".
        val rounded = (ratio * 100).toLong() / 100.0
        return "$rounded:1"
    }

    private fun channelLabel(channels: Int?): String? = when (channels) {
        // Zero channels is treated as unknown.
        null, 0 -> null
        1 -> "Mono"
        2 -> "Stereo"
        6 -> "5.1"
        8 -> "7.1"
        else -> "$channels ch"
    }

    override suspend fun resumeItems(limit: Int, posterWidthPx: Int): List<MediaCard> = withContext(ioDispatcher) {
        val conn = sessions.connection()
        val container = conn.getContainer(
            "/hubs/continueWatching/items",
            listOf("includeGuids" to "1"),
            pageHeaders(0, limit.coerceAtLeast(1) * RESUME_OVERFETCH),
        )
        container.metadata
            .map { toCard(it, conn, posterWidthPx) }
            // Only entries with a genuine resume offset count, which is what isPaused encodes.
            .filter(MediaCard::isPaused)
            .distinctBy(MediaCard::id)
            .take(limit)
    }

    // No favorites for Plex.
    override suspend fun favorites(startIndex: Int, limit: Int, posterWidthPx: Int): MediaPage = MediaPage(emptyList(), 0)

    // No photo slideshow source for Plex: an empty deck.
    override suspend fun photoDescendants(parentId: String, sort: BrowseSort, limit: Int): List<PhotoStub> = emptyList()

    override suspend fun photoItems(ids: List<String>, posterWidthPx: Int): List<PhotoItem> = emptyList()

    override suspend fun markWatched(itemId: String) {
        // The memo is written before the network call, so cards change even when the scrobble
        // throws.
        UserDataMemos.remember(itemId, 0L, played = true)
        withContext(ioDispatcher) { scrobble(itemId, watched = true) }
    }

    override suspend fun markUnwatched(itemId: String) {
        UserDataMemos.remember(itemId, 0L, played = false)
        withContext(ioDispatcher) { scrobble(itemId, watched = false) }
    }

    // Synthetic per-directory folders carry no Plex record behind them (see PlexFolderIds) — no
    // watch-state write path to match.
    private suspend fun scrobble(itemId: String, watched: Boolean) {
        if (PlexFolderIds.isFolderId(itemId)) return
        val conn = sessions.connection()
        val path = if (watched) "/:/scrobble" else "/:/unscrobble"
        val result = conn.call(
            path = path,
            params = listOf("identifier" to LIBRARY_IDENTIFIER, "key" to itemId),
            method = "PUT",
        )
        // Any non-ok status is raised as PlexServerException carrying that status.
        if (!result.ok) throw PlexServerException(result.status, "Plex PUT $path -> HTTP ${result.status}")
    }

    override suspend fun clearResume(itemId: String) {
        // Clears progress by unscrobbling, then restores the played marker if the title was
        // already watched (memo for instant card feedback).
        UserDataMemos.remember(itemId, 0L)
        withContext(ioDispatcher) {
            val conn = sessions.connection()
            // Read before unscrobbling, because the unscrobble resets it. If the read fails, the
            // failure is raised before anything is unscrobbled.
            val wasWatched =
                (conn.getContainer("/library/metadata/$itemId").metadata.firstOrNull()?.viewCount ?: 0) > 0
            scrobble(itemId, watched = false)
            if (wasWatched) scrobble(itemId, watched = true)
        }
    }

    // A 0 offset goes through clearResume; a positive one is written through /:/progress.
    override suspend fun setResumePosition(itemId: String, positionMs: Long) {
        // Returns before touching the memo, so folder ids never get a resume entry.
        if (PlexFolderIds.isFolderId(itemId)) return
        val offset = positionMs.coerceAtLeast(0)
        // Negative positions clamp to 0 and so also clear progress.
        if (offset == 0L) return clearResume(itemId)
        // Same override model as played/resume: the memo keeps local cards current.
        UserDataMemos.remember(itemId, offset)
        withContext(ioDispatcher) {
            val conn = sessions.connection()
            val result = conn.call(
                path = "/:/progress",
                params = listOf(
                    "key" to itemId,
                    "identifier" to LIBRARY_IDENTIFIER,
                    "time" to offset.toString(),
                    "state" to "stopped",
                ),
                method = "PUT",
            )
            if (!result.ok) throw PlexServerException(result.status, "Plex PUT /:/progress -> HTTP ${result.status}")
        }
    }

    /**
     * These delegate to the MediaCatalog defaults.
     */
    override suspend fun stampLastOpened(itemId: String) = super.stampLastOpened(itemId)

    override suspend fun importPurchasedCatalog(apply: Boolean, catalogJson: String): PurchasedImportOutcome =
        super.importPurchasedCatalog(apply, catalogJson)

    override suspend fun metadataAttribution(): MetadataAttribution = super.metadataAttribution()

    private companion object {
        const val LIBRARY_IDENTIFIER = "com.plexapp.plugins.library"

        // The continue-watching hub is over-fetched because only entries with a resume offset remain.
        const val RESUME_OVERFETCH = 3

        // Page-walk guard for allChildren.
        const val MAX_PAGE_WALK = 200
        // Five minutes, or 300,000 ms, for both the section list and folder indexes.
        const val CACHE_TTL_MS = 5 * 60_000L

        // Folder-tree index shaping: page size, tree ceiling, and number of cached indexes.
        const val WALK_PAGE = 500
        const val MAX_TREE_ITEMS = 20_000
        const val MAX_CACHED_INDEXES = 8

        val EMPTY_FLAGS = MediaFlags(null, null, null, null, null, null)

        // Kinds whose posters are requested square, see posterFor.
        val AUDIO_KINDS = setOf("Audio", "MusicAlbum", "MusicArtist")
    }
}
