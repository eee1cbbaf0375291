/*
 * Reads watch history from an Emby server for one user without writing anything back. `read` lists
 * the user's views, skips non-video or unreadable libraries, pages through each remaining
 * library's playable items and turns them into `SourceItem`s with play count, resume position and
 * last-played time. `historyProbe` takes a library list, such as the one `read` returns, and asks
 * the server only for totals (`Limit=0`) of played, unplayed and in-progress items. `facts`
 * reports the server version and name from the public system info. The only shared state is the
 * connection and the user id.
 */
package com.calrolia.tv.source.emby

import com.calrolia.tv.data.ioDispatcher
import com.calrolia.tv.migrate.ImportLibrary
import com.calrolia.tv.migrate.ImportSource
import com.calrolia.tv.migrate.ServerFacts
import com.calrolia.tv.migrate.SourceHistoryProbe
import com.calrolia.tv.migrate.SourceItem
import com.calrolia.tv.migrate.SourceRead
import com.calrolia.tv.migrate.SourceWatchState
import kotlinx.coroutines.withContext

/**
 * [ImportSource] over an Emby connection + the target user's id. Read-only throughout: it only
 * ever fetches JSON.
 *
 * The reader walks `UserId`-scoped **views** and reads each item's `UserData`.
 */
class EmbyImportSource(
    private val conn: EmbyConnection,
    private val userId: String,
) : ImportSource {

    /**
     * If the system info cannot be fetched or decoded, the facts still carry the product and root,
     * with null version and name.
     */
    override suspend fun facts(): ServerFacts = withContext(ioDispatcher) {
        val info = runCatching {
            EmbyJson.decode(EmbySystemInfoPublic.serializer(), conn.getJson("/System/Info/Public"))
        }.getOrNull()
        ServerFacts(PRODUCT, conn.root, info?.version, info?.serverName)
    }

    override suspend fun read(): SourceRead = withContext(ioDispatcher) {
        val libs = ArrayList<ImportLibrary>()
        val items = ArrayList<SourceItem>()
        for (view in views()) {
            // A view with no collection type becomes an empty kind, which is not in `VIDEO_VIEWS`,
            // so it is listed as skipped.
            val kind = (view.collectionType ?: "").lowercase()
            if (kind !in VIDEO_VIEWS) {
                libs.add(
                    ImportLibrary(
                        view.id,
                        view.name ?: "",
                        kind,
                        itemCount = 0,
                        included = false,
                        note = "skipped: a $kind library carries no migratable playback state",
                    ),
                )
                continue
            }
            // Any failed page inside `pagedItems` drops the whole library: it is recorded as
            // excluded with a count of 0, and none of its items are kept.
            val all = runCatching { pagedItems(view.id) }.getOrNull()
            if (all == null) {
                libs.add(ImportLibrary(view.id, view.name ?: "", kind, 0, included = false, note = "skipped: the library could not be read in full"))
                continue
            }
            libs.add(ImportLibrary(view.id, view.name ?: "", kind, all.size, included = true))
            // Items carry the library's display name, not its id.
            all.mapTo(items) { it.toSourceItem(library = view.name ?: "") }
        }
        SourceRead(libs, items)
    }

    override suspend fun historyProbe(libraries: List<ImportLibrary>): SourceHistoryProbe =
        withContext(ioDispatcher) {
            // Both history figures come from the same `IsPlayed` count. `librariesProbed` is null
            // when the joined names are blank, for example for an empty list.
            SourceHistoryProbe(
                historyRows = countOver(libraries, PLAYED_FILTER),
                recentlyViewed = countOver(libraries, PLAYED_FILTER),
                onDeck = resumeCount(),
                unwatchedInLibraries = countOver(libraries, UNPLAYED_FILTER),
                librariesProbed = libraries.joinToString(" + ") { it.name }.takeIf { it.isNotBlank() },
                minimumProgressMs = null,
            )
        }

    // --- HTTP ---------------------------------------------------------------------------------

    /** Sum `TotalRecordCount` over every given library for [filter]; a failure → unknown. */
    private fun countOver(libraries: List<ImportLibrary>, filter: String): Int? {
        // An empty list gives null (unknown) rather than 0.
        if (libraries.isEmpty()) return null
        // `return null` inside the inline `sumOf` exits `countOver` itself. Counts of 3 and 5 give
        // 8, but if the second library fails, the whole result is null.
        return libraries.sumOf { lib ->
            runCatching {
                page(
                    "/Users/$userId/Items",
                    listOf(
                        "ParentId" to lib.id,
                        "Recursive" to "true",
                        "IncludeItemTypes" to PLAYABLE_KINDS,
                        "Filters" to filter,
                        "EnableImages" to "false",
                        "Limit" to "0",
                    ),
                ).totalRecordCount
            }.getOrNull() ?: return null
        }
    }

    /** The total of the user's resume queue; a failure → unknown. */
    private fun resumeCount(): Int? = runCatching {
        // `Limit=0` asks only for `TotalRecordCount`, without item bodies.
        page(
            "/Users/$userId/Items/Resume",
            listOf("Recursive" to "true", "MediaTypes" to "Video", "EnableImages" to "false", "Limit" to "0"),
        ).totalRecordCount
    }.getOrNull()

    /**
     * If the views request fails, `read` sees no libraries at all.
     */
    private fun views(): List<EmbyItem> =
        runCatching { page("/Users/$userId/Views").items }.getOrElse { emptyList() }

    private fun pagedItems(libraryId: String): List<EmbyItem> {
        val out = ArrayList<EmbyItem>()
        var start = 0
        // With a total of 1200, the pages bring 500, 500 and 200 items, and the loop stops at
        // start 1200. `HARD_CAP` allows at most 100 full pages.
        while (start < HARD_CAP) {
            // A failed page fails the whole walk, so a partial list is never returned.
            val page = page(
                "/Users/$userId/Items",
                listOf(
                    "ParentId" to libraryId,
                    "Recursive" to "true",
                    "IncludeItemTypes" to PLAYABLE_KINDS,
                    "Fields" to IMPORT_FIELDS,
                    "EnableUserData" to "true",
                    "EnableImages" to "false",
                    "SortBy" to "SortName",
                    "SortOrder" to "Ascending",
                    "StartIndex" to start.toString(),
                    "Limit" to PAGE_SIZE.toString(),
                ),
            )
            // An empty page ends the walk even if the server's total claims more items, so a short
            // result cannot loop forever.
            if (page.items.isEmpty()) break
            out.addAll(page.items)
            start += page.items.size
            if (start >= page.totalRecordCount) break
        }
        return out
    }

    private fun page(path: String, params: List<Pair<String, String>> = emptyList()): EmbyItemsPage =
        EmbyJson.decode(EmbyItemsPage.serializer(), conn.getJson(path, params))

    private fun EmbyItem.toSourceItem(library: String): SourceItem {
        val ud = userData
        // A positive `PlayCount` wins. Otherwise, the played flag counts as one play, and anything
        // else counts as 0.
        val count = ud?.playCount?.takeIf { it > 0 } ?: if (ud?.played == true) 1 else 0
        val positionMs =
            ud?.playbackPositionTicks?.takeIf { it > 0 }?.let { it / TICKS_PER_MS }
        // The boolean argument is true exactly when no usable provider id remains after
        // normalising.
        return SourceItem(
            id,
            name ?: "",
            productionYear,
            itemKind(type),
            library,
            normalisedProviderIds(),
            guid,
            normalisedProviderIds().isEmpty(),
            path,
            SourceWatchState(
                count,
                positionMs,
                lastPlayedEpochSeconds(),
            ),
            seriesName,
            parentIndexNumber,
            indexNumber,
        )
    }

    /** Lowercased provider keys, values trimmed, blanks dropped. */
    private fun EmbyItem.normalisedProviderIds(): Map<String, String> = buildMap {
        // Keys that differ only in case collapse to one entry, and the later one wins.
        providerIds.forEach { (k, v) ->
            val value = v?.trim().orEmpty()
            if (value.isNotEmpty()) put(k.lowercase(), value)
        }
    }

    /**
     * Floor division keeps negative values rounding downward: -1 becomes -1, not 0.
     */
    private fun EmbyItem.lastPlayedEpochSeconds(): Long? =
        EmbyOfflineWatchGateway.parseLastPlayedDate(userData?.lastPlayedDate)?.let { Math.floorDiv(it, 1000L) }

    /**
     * A null or unrecognised type falls back to "Video".
     */
    private fun itemKind(type: String?): String = when (type?.lowercase()) {
        "movie" -> "Movie"
        "episode" -> "Episode"
        "musicvideo" -> "MusicVideo"
        else -> "Video"
    }

    companion object {
        const val PRODUCT = "Emby Server"

        /**
         * Extra fields requested for each item, so that paths, ids, year and user data arrive in
         * one page.
         */
        const val IMPORT_FIELDS = "Path,ProviderIds,ProductionYear,UserDataPlayCount,UserDataLastPlayedDate"

        /** Collection types whose items carry playback state worth importing. */
        val VIDEO_VIEWS: Set<String> = setOf("movies", "tvshows", "homevideos", "musicvideos")

        const val PLAYABLE_KINDS = "Movie,Episode,Video,MusicVideo"
        const val PLAYED_FILTER = "IsPlayed"
        const val UNPLAYED_FILTER = "IsUnplayed"
        /**
         * Emby ticks are 100 ns, so 10,000 make one millisecond.
         */
        const val TICKS_PER_MS = 10000L
        const val PAGE_SIZE = 500
        /**
         * The highest start index at which a new page is still requested.
         */
        const val HARD_CAP = 50000
    }
}
