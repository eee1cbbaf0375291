/*
 * Adapts a Jellyfin server to the ImportTarget contract, with every public method getting a
 * session from the provider and doing its network work on ioDispatcher. read walks the user's
 * views, skips the non-video ones, pages through the playable items of each video library with
 * provider ids and paths requested, and turns each row into a TargetItem carrying its current
 * watch state. write posts played flag, play count, position and last-played time to the user-data
 * route after recording a memo, and readBack fetches that user data again so the caller can
 * compare it with what was written.
 */
package com.calrolia.tv.source.jellyfin

import com.calrolia.tv.data.UserDataMemos
import com.calrolia.tv.data.ioDispatcher
import com.calrolia.tv.migrate.ImportLibrary
import com.calrolia.tv.migrate.ImportTarget
import com.calrolia.tv.migrate.ServerFacts
import com.calrolia.tv.migrate.TargetItem
import com.calrolia.tv.migrate.TargetRead
import com.calrolia.tv.migrate.TargetWatchState
import com.calrolia.tv.migrate.TargetWriteState
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.jellyfin.sdk.api.client.HttpMethod
import org.jellyfin.sdk.api.client.extensions.itemsApi
import org.jellyfin.sdk.api.client.extensions.systemApi
import org.jellyfin.sdk.api.client.extensions.userViewsApi
import org.jellyfin.sdk.model.api.BaseItemDto
import org.jellyfin.sdk.model.api.BaseItemKind
import org.jellyfin.sdk.model.api.ItemFields
import org.jellyfin.sdk.model.serializer.toUUID

/**
 * Jellyfin as an import destination.
 */
class JellyfinImportTarget(private val provider: JellyfinClientProvider) : ImportTarget {

    override suspend fun facts(): ServerFacts = withContext(ioDispatcher) {
        val session = provider.session()
        // Only the info call is wrapped, so a failed info request still yields facts with null
        // version and name, while a failure to get the session propagates.
        val info = runCatching { session.api.systemApi.getPublicSystemInfo().content }.getOrNull()
        ServerFacts(
            product = "Jellyfin",
            baseUrl = session.api.baseUrl.orEmpty(),
            version = info?.version,
            name = info?.serverName,
        )
    }

    /**
     * Any failure, including getting the session, and an answer without an id end in one
     * IllegalStateException rather than the underlying error.
     */
    override suspend fun serverId(): String = withContext(ioDispatcher) {
        runCatching {
            val session = provider.session()
            session.api.systemApi.getPublicSystemInfo().content.id
        }.getOrNull() ?: throw IllegalStateException("Jellyfin did not say which server it is.")
    }

    override suspend fun read(): TargetRead = withContext(ioDispatcher) {
        val session = provider.session()
        val views = session.api.userViewsApi.getUserViews(userId = session.userId).content

        val libraries = mutableListOf<ImportLibrary>()
        val items = mutableListOf<TargetItem>()
        var rowsSeen = 0
        var rowsWithFields = 0
        for (view in views.items.orEmpty()) {
            // A view with no collection type gets an empty kind, which is not in VIDEO_VIEWS, so
            // it is skipped.
            val kind = view.collectionType?.toString()?.lowercase().orEmpty()
            val name = view.name.orEmpty()
            val libId = view.id.toString()
            if (kind !in VIDEO_VIEWS) {
                // Skipped views are still listed, with zero items and false, so the caller can
                // show why they were left out.
                libraries += ImportLibrary(libId, name, kind, 0, false,
                    "skipped: a $kind library holds nothing that carries playback state")
                continue
            }
            // Items are counted only for video libraries, so the check below never sees skipped
            // views.
            val rows = pagedItems(libId)
            rowsSeen += rows.size
            // A row counts as matchable when it has at least one provider id or a non-blank path.
            rowsWithFields += rows.count { it.providerIds?.isNotEmpty() == true || !it.path.isNullOrBlank() }
            libraries += ImportLibrary(libId, name, kind, rows.size, true)
            rows.forEach { items += it.toTargetItem(name, kind) }
        }
        // Rows came back but none carried either field, which suggests the field request was
        // ignored; for example 120 rows with none matchable throw here. Empty libraries leave
        // rowsSeen at 0 and pass.
        if (rowsSeen != 0 && rowsWithFields <= 0) {
            throw IllegalStateException(
                "This server returned $rowsSeen items with no provider ids and no file paths at all, " +
                    "so nothing could be matched. Fields=ProviderIds,Path did not arrive.",
            )
        }
        TargetRead(libraries, items)
    }

    override suspend fun write(itemId: String, state: TargetWriteState) {
        // The memo is recorded before the request, so it stays even if the post fails; 600_000_000
        // ticks are remembered as 60_000 ms.
        UserDataMemos.remember(itemId, state.positionTicks / TICKS_PER_MS, state.played)
        withContext(ioDispatcher) {
            val session = provider.session()
            val api = session.api
            // A missing last-played time is posted as a null LastPlayedDate.
            val lastPlayed = state.lastPlayedAtEpochSeconds?.let { utcInstantString(it) }
            api.request(
                method = HttpMethod.POST,
                pathTemplate = USER_DATA_ROUTE,
                pathParameters = mapOf("itemId" to itemId.toUUID()),
                queryParameters = mapOf("userId" to session.userId),
                requestBody = UserDataWrite(
                    played = state.played,
                    playCount = state.playCount,
                    playbackPositionTicks = state.positionTicks,
                    lastPlayedDate = lastPlayed,
                ),
            )
        }
    }

    /**
     * Any failure, including getting the session or parsing the id, yields null instead of an
     * exception.
     */
    override suspend fun readBack(itemId: String): TargetWatchState? = withContext(ioDispatcher) {
        runCatching {
            val session = provider.session()
            val data = session.api.itemsApi.getItemUserData(itemId.toUUID(), session.userId).content
            TargetWatchState(
                played = data.played,
                positionMs = data.playbackPositionTicks / TICKS_PER_MS,
                playCount = data.playCount,
                lastPlayedAtEpochSeconds = data.lastPlayedDate?.epochSeconds(),
            )
        }.getOrNull()
    }

    /**
     * Fetching stops on an empty page, once start reaches a positive total, or when start passes
     * HARD_CAP. With a total of 1200 the pages hold 500, 500 and 200 rows, and the loop ends after
     * the third because start is 1200. A reported total of 0 leaves only the empty-page stop.
     * Because the cap is checked before each request, the result can exceed HARD_CAP by at most
     * one page.
     */
    private suspend fun pagedItems(libraryId: String): List<BaseItemDto> {
        val session = provider.session()
        val out = mutableListOf<BaseItemDto>()
        var start = 0
        while (start < HARD_CAP) {
            val page = session.api.itemsApi.getItems(
                userId = session.userId,
                startIndex = start,
                limit = PAGE_SIZE,
                recursive = true,
                parentId = libraryId.toUUID(),
                fields = listOf(ItemFields.PROVIDER_IDS, ItemFields.PATH),
                includeItemTypes = PLAYABLE_KINDS,
                enableTotalRecordCount = true,
            ).content
            val rows = page.items.orEmpty()
            if (rows.isEmpty()) break
            out += rows
            start += rows.size
            val total = page.totalRecordCount
            if (total > 0 && start >= total) break
        }
        return out
    }

    /**
     * Rows without user data map to unplayed, position 0 and play count 0. Provider ids whose
     * value is null are dropped.
     */
    private fun BaseItemDto.toTargetItem(library: String, libraryKind: String): TargetItem {
        val data = userData
        return TargetItem(
            id = id.toString(),
            title = name.orEmpty(),
            year = productionYear,
            kind = type.toString(),
            targetLibrary = library,
            targetLibraryKind = libraryKind,
            externalIds = providerIds.orEmpty().mapNotNull { (k, v) -> v?.let { k to it } }.toMap(),
            filePath = path,
            state = TargetWatchState(
                played = data?.played ?: false,
                positionMs = (data?.playbackPositionTicks ?: 0L) / TICKS_PER_MS,
                playCount = data?.playCount ?: 0,
                lastPlayedAtEpochSeconds = data?.lastPlayedDate?.epochSeconds(),
            ),
            seriesTitle = seriesName,
            seasonNumber = parentIndexNumber,
            episodeNumber = indexNumber,
        )
    }

    /**
     * The server's date is read as a time in the device's default zone.
     */
    private fun LocalDateTime.epochSeconds(): Long =
        atZone(ZoneId.systemDefault()).toEpochSecond()

    /**
     * The body posted to [USER_DATA_ROUTE].
     */
    @Serializable
    data class UserDataWrite(
        @SerialName("Played") val played: Boolean,
        @SerialName("PlayCount") val playCount: Int,
        @SerialName("PlaybackPositionTicks") val playbackPositionTicks: Long,
        @SerialName("LastPlayedDate") val lastPlayedDate: String?,
    )

    companion object {
        /** Route [write] posts the user data to. */
        const val USER_DATA_ROUTE = "/UserItems/{itemId}/UserData"

        /** Library kinds whose items can carry playback state. */
        val VIDEO_VIEWS = setOf("movies", "tvshows", "homevideos", "musicvideos")

        /** Item kinds fetched from each video library. */
        val PLAYABLE_KINDS = listOf(
            BaseItemKind.MOVIE,
            BaseItemKind.EPISODE,
            BaseItemKind.VIDEO,
            BaseItemKind.MUSIC_VIDEO,
        )

        /** Server ticks are 100ns each: 10 000 ticks to the millisecond. */
        const val TICKS_PER_MS = 10_000L

        // PAGE_SIZE is the row limit of each request, and HARD_CAP stops paging once the start
        // index reaches it.
        const val PAGE_SIZE = 500
        const val HARD_CAP = 50_000

        /**
         * Formats an epoch second as an ISO-8601 UTC instant for [write].
         */
        internal fun utcInstantString(epochSeconds: Long): String =
            DateTimeFormatter.ISO_INSTANT.format(Instant.ofEpochSecond(epochSeconds))
    }
}
