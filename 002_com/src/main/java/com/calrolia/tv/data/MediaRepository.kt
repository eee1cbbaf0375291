package com.calrolia.tv.data

import com.calrolia.tv.model.Library
import com.calrolia.tv.model.MediaCard
import com.calrolia.tv.model.MediaDetail
import com.calrolia.tv.model.MediaFlags
import java.util.Locale
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.withContext
import org.jellyfin.sdk.api.client.extensions.imageApi
import org.jellyfin.sdk.api.client.extensions.itemsApi
import org.jellyfin.sdk.api.client.extensions.playStateApi
import org.jellyfin.sdk.api.client.extensions.userApi
import org.jellyfin.sdk.api.client.extensions.userLibraryApi
import org.jellyfin.sdk.api.client.extensions.userViewsApi
import org.jellyfin.sdk.model.api.ImageType
import org.jellyfin.sdk.model.api.ItemFields
import org.jellyfin.sdk.model.api.ItemSortBy
import org.jellyfin.sdk.model.api.MediaStreamType
import org.jellyfin.sdk.model.api.MediaType
import org.jellyfin.sdk.model.api.SortOrder
import org.jellyfin.sdk.model.api.UpdateUserItemDataDto
import org.jellyfin.sdk.model.serializer.toUUID

/**
 * Fetches libraries and library contents from Jellyfin and maps them into the
 * UI-facing [Library] / [MediaCard] models. All network work runs on [ioDispatcher];
 * mapping to plain Strings happens inside the same withContext block.
 */
class MediaRepository(private val provider: JellyfinClientProvider) {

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
     */
    suspend fun items(
        libraryId: String,
        startIndex: Int = 0,
        limit: Int = PAGE_SIZE,
        posterWidthPx: Int = POSTER_WIDTH_PX,
        descending: Boolean = false,
    ): MediaPage = fetchChildrenPage(libraryId, recursive = false, startIndex, limit, posterWidthPx, descending)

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
    ): Map<Char, Int> = withContext(ioDispatcher) {
        val s = provider.session()
        // linkedMapOf keeps buckets in the order first met, which follows the requested sort
        // direction.
        val index = linkedMapOf<Char, Int>()
        var offset = 0
        while (true) {
            // Same sortBy, sortOrder, parentId and recursive = false as fetchChildrenPage, so
            // indexes here line up with [items] pages. Only SORT_NAME is requested to keep each
            // 500-item batch light.
            val result = s.api.itemsApi.getItems(
                userId = s.userId,
                startIndex = offset,
                limit = 500,
                recursive = false,
                sortBy = listOf(ItemSortBy.SORT_NAME),
                sortOrder = listOf(if (descending) SortOrder.DESCENDING else SortOrder.ASCENDING),
                parentId = libraryId.toUUID(),
                fields = listOf(ItemFields.SORT_NAME),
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
     * recursive walk when that comes back empty.
     */
    suspend fun children(
        parentId: String,
        startIndex: Int = 0,
        limit: Int = PAGE_SIZE,
        posterWidthPx: Int = POSTER_WIDTH_PX,
    ): MediaPage {
        // No descending flag is passed, so children are always in ascending sort-name order.
        val immediate = fetchChildrenPage(parentId, recursive = false, startIndex, limit, posterWidthPx)
        // totalCount is the folder's full count, not this page's size. A startIndex past the end
        // of a non-empty folder returns its empty page here and doesn't switch to the recursive
        // read.
        if (immediate.totalCount > 0) return immediate
        // Empty direct read — likely a leaf container. Fetch the recursive page instead.
        return fetchChildrenPage(parentId, recursive = true, startIndex, limit, posterWidthPx)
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
        UserDataMemos.remember(itemId, positionMs = 0L, watched = true)
        withContext(ioDispatcher) {
            val s = provider.session()
            s.api.playStateApi.markPlayedItem(itemId.toUUID(), s.userId)
        }
    }

    /** Mark a single item back to unwatched with no resume position. */
    suspend fun markUnwatched(itemId: String) {
        UserDataMemos.remember(itemId, positionMs = 0L, watched = false)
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

    /** Walks pages until the folder's full set is accumulated (or the server runs out). */
    suspend fun allChildren(parentId: String, posterWidthPx: Int = POSTER_WIDTH_PX): List<MediaCard> {
        val all = mutableListOf<MediaCard>()
        // Dedupe by id: overlapping pages could hand the same card back twice.
        val seen = HashSet<String>()
        var start = 0
        while (true) {
            val page = children(parentId, startIndex = start, posterWidthPx = posterWidthPx)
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

    private suspend fun fetchChildrenPage(
        parentId: String,
        recursive: Boolean,
        startIndex: Int,
        limit: Int,
        posterWidthPx: Int,
        descending: Boolean = false,
    ): MediaPage = withContext(ioDispatcher) {
        val s = provider.session()
        val result = s.api.itemsApi.getItems(
            userId = s.userId,
            startIndex = startIndex,
            limit = limit,
            recursive = recursive,
            sortBy = listOf(ItemSortBy.SORT_NAME),
            sortOrder = listOf(if (descending) SortOrder.DESCENDING else SortOrder.ASCENDING),
            parentId = parentId.toUUID(),
            fields = listOf(ItemFields.PRIMARY_IMAGE_ASPECT_RATIO),
            enableUserData = true,
        ).content
        val cards = result.items.orEmpty().map { dto ->
            val primaryTag = dto.imageTags?.get(ImageType.PRIMARY)
            val seriesId = dto.seriesId
            val seriesTag = dto.seriesPrimaryImageTag
            // The memo overlays the server values. The merged position, not the server's, decides
            // hasResume.
            val (positionMs, played) = UserDataMemos.merge(
                itemId = dto.id.toString(),
                serverPositionMs = (dto.userData?.playbackPositionTicks ?: 0L) / TICKS_PER_MS,
                serverWatched = dto.userData?.played ?: false,
            )
            MediaCard(
                id = dto.id.toString(),
                name = dto.name.orEmpty(),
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
                hasResume = positionMs > 0L,
                watched = played,
                type = dto.type.toString(),
                imageAspectRatio = dto.primaryImageAspectRatio?.toFloat(),
            )
        }
        // totalRecordCount is the server's count for the whole query, which callers compare
        // against to stop paging.
        MediaPage(cards, result.totalRecordCount)
    }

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
        MediaDetail(
            id = dto.id.toString(),
            name = dto.name.orEmpty(),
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
            watched = dto.userData?.played ?: false,
            type = dto.type.toString(),
            imageAspectRatio = dto.primaryImageAspectRatio?.toFloat(),
        )
    }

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
            resolution = video?.let { v ->
                val w = v.width ?: 0
                val h = v.height ?: 0
                // Only an all-zero size gives null. One known dimension still gets a label, e.g.
                // 1920×0 becomes "1080p".
                if (w == 0 && h == 0) null else resolutionLabel(w, h)
            },
            videoCodec = video?.codec?.let(::videoCodecLabel),
            // The stream's display aspect ratio (e.g. "2.39:1", "16:9"); blank
            // values become null.
            videoAspect = video?.aspectRatio?.takeIf { it.isNotBlank() },
            audioCodec = audio?.codec?.let(::audioCodecLabel),
            // Common layouts get their standard label ("5.1"); other counts
            // show as "N ch".
            channels = audio?.channels?.let(::channelsLabel),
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
                serverPositionMs = (dto.userData?.playbackPositionTicks ?: 0L) / TICKS_PER_MS,
                serverWatched = dto.userData?.played ?: false,
            )
            // Items the memo reports as cleared (position 0) drop out of the row even before the
            // server catches up.
            if (positionMs <= 0L) null else MediaCard(
                id = dto.id.toString(),
                name = dto.name.orEmpty(),
                year = dto.productionYear,
                posterUrl = dto.imageTags?.get(ImageType.PRIMARY)?.let {
                    s.api.imageApi.getItemImageUrl(
                        itemId = dto.id, imageType = ImageType.PRIMARY,
                        maxWidth = posterWidthPx, tag = it,
                    )
                },
                isFolder = false,
                hasResume = true,
                watched = watched,
                type = dto.type.toString(),
                imageAspectRatio = dto.primaryImageAspectRatio?.toFloat(),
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
        /**
         * 10_000 ticks of 100 ns make one millisecond.
         */
        const val TICKS_PER_MS = 10_000L
    }
}
