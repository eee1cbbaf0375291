package com.calrolia.tv.source.plex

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
 * Plex as an import source: reads server facts, video libraries with their items, and
 * watch-history totals. Failed requests are swallowed and yield empty or null results, except
 * that a library whose pages cannot all be read is listed as skipped.
 */
class PlexImportSource(private val conn: PlexConnection) : ImportSource {

    override suspend fun facts(): ServerFacts = withContext(ioDispatcher) {
        // If the identity request fails, the version and identifier are null, while the name and
        // root are still reported.
        val mc = runCatching { conn.getContainer("/identity") }.getOrNull()
        ServerFacts(
            "Plex Media Server",
            conn.root,
            mc?.version,
            mc?.machineIdentifier?.take(8)?.let { "$it..." },
        )
    }

    override suspend fun read(): SourceRead = withContext(ioDispatcher) {
        val libraries = mutableListOf<ImportLibrary>()
        val items = mutableListOf<SourceItem>()
        for (section in sections()) {
            val type = section.type.orEmpty().lowercase()
            if (type !in VIDEO_SECTIONS) {
                // Skipped libraries are still listed, with zero items and the reason, so they show
                // up in the result.
                libraries += ImportLibrary(section.key, section.title.orEmpty(), type, 0, false,
                    "skipped: a $type library carries no migratable playback state")
                continue
            }
            // Shows are read at the episode level (type=4) so watch states are per episode.
            // Movies are read at their native level.
            val rows = runCatching { pagedMetadata(section.key, if (type == "show") EPISODE_TYPE else null) }.getOrNull()
            if (rows == null) {
                libraries += ImportLibrary(section.key, section.title.orEmpty(), type, 0, false,
                    "skipped: the library could not be read in full")
                continue
            }
            libraries += ImportLibrary(section.key, section.title.orEmpty(), type, rows.size, true)
            rows.mapTo(items) { it.toSourceItem(libraryTitle = section.title.orEmpty()) }
        }
        SourceRead(libraries, items)
    }

    /** Watch-history totals read through zero-size container requests. */
    override suspend fun historyProbe(libraries: List<ImportLibrary>): SourceHistoryProbe =
        withContext(ioDispatcher) {
            // A zero-size window asks the server for totals without returning any rows.
            val paperHeaders = listOf("X-Plex-Container-Start" to "0", "X-Plex-Container-Size" to "0")
            // The server's minimum progress setting, if it can be read.
            val floor = runCatching {
                conn.getContainer("/:/prefs").setting
                    .firstOrNull { it.id == MINIMUM_PROGRESS_PREF }?.value?.toIntOrNull()
            }.getOrNull()
            SourceHistoryProbe(
                count(paperHeaders, "/status/sessions/history/all"),
                sumOver(libraries, paperHeaders, "recentlyViewed"),
                count(paperHeaders, "/library/onDeck"),
                sumOver(libraries, paperHeaders, "unwatched"),
                libraries.map { it.name }.joinToString(" + ").ifBlank { null },
                floor,
            )
        }

    private fun sections(): List<PlexDirectory> =
        runCatching { conn.getContainer("/library/sections").directory }.getOrNull().orEmpty()

    /** Bounded paginated read: stops once [hardCap] rows are reached, at the container
     *  totalSize, or on an empty page. A failed page fails the whole walk. */
    private fun pagedMetadata(
        libraryId: String,
        plexType: Int?,
        pageSize: Int = PAGE_SIZE,
        hardCap: Int = HARD_CAP,
    ): List<PlexMetadata> {
        val out = mutableListOf<PlexMetadata>()
        var start = 0
        // The cap is checked before each request, so the last page can carry the row count past
        // hardCap.
        while (start < hardCap) {
            val params = buildList {
                add("includeGuids" to "1")
                plexType?.let { add("type" to "$it") }
            }
            val headers = listOf(
                "X-Plex-Container-Start" to "$start",
                "X-Plex-Container-Size" to "$pageSize",
            )
            val mc = conn.getContainer("/library/sections/$libraryId/all", params, headers)
            val page = mc.metadata
            if (page.isEmpty()) break
            out += page
            // The offset advances by the rows actually returned, not by pageSize, so a short page
            // is not skipped over. With totalSize 1,234 and pageSize 500, pages of 500, 500 and
            // 234 bring start to 1,234 and stop without a fourth request.
            start += page.size
            val total = mc.totalSize
            if (total != null && start >= total) break
        }
        return out
    }

    // ------------------------------- adapter core -------------------------------------------

    private fun PlexMetadata.toSourceItem(libraryTitle: String): SourceItem {
        return SourceItem(
            ratingKey,
            title.orEmpty(),
            year,
            type.toItemKind(),
            libraryTitle,
            externalIds(),
            guid,
            guid?.startsWith(LOCAL_GUID_PREFIX) == true || guidList.isEmpty(),
            primaryFile(),
            SourceWatchState(
                viewCount ?: 0,
                viewOffset,
                lastViewedAt,
            ),
            grandparentTitle ?: parentTitle,
            parentIndex,
            index,
        )
    }

    /** Plex GUID tags → provider-scoped map. Tags without a scheme or with an empty value are skipped. */
    private fun PlexMetadata.externalIds(): Map<String, String> {
        val found = mutableMapOf<String, String>()
        for (tag in guidList) {
            val raw = tag.id ?: continue
            val sep = raw.indexOf("://")
            // A separator at index 0 means an empty scheme, which is skipped like a missing one.
            if (sep <= 0) continue
            val provider = raw.substring(0, sep).lowercase()
            val ref = raw.substring(sep + 3).trim()
            if (ref.isEmpty()) continue
            // A later tag for the same provider overwrites an earlier one.
            found[provider] = ref
        }
        return found
    }

    private fun PlexMetadata.primaryFile(): String? =
        media.firstOrNull()?.part?.firstOrNull()?.file?.takeIf { it.isNotBlank() }

    private fun String?.toItemKind(): String = when (this?.lowercase()) {
        "movie" -> "Movie"
        "episode" -> "Episode"
        "track" -> "Audio"
        "clip" -> "Video"
        else -> "Video"
    }

    // ------------------------------- totals -------------------------------------------------

    private fun count(headers: List<Pair<String, String>>, path: String): Int? = runCatching {
        val mc = conn.getContainer(path, emptyList(), headers)
        // totalSize carries the full count under a zero-size window. The container size is only
        // the fallback.
        mc.totalSize ?: mc.size
    }.getOrNull()

    private fun sumOver(
        libraries: List<ImportLibrary>,
        headers: List<Pair<String, String>>,
        suffix: String,
    ): Int? {
        // No libraries yields null, not zero.
        if (libraries.isEmpty()) return null
        var sum = 0
        for (lib in libraries) {
            // One failed library makes the whole sum null rather than a partial total.
            sum += count(headers, "/library/sections/${lib.id}/$suffix") ?: return null
        }
        return sum
    }

    companion object {
        /** Only video libraries carry migratable playback state. */
        private val VIDEO_SECTIONS = setOf("movie", "show")
        private const val EPISODE_TYPE = 4
        private const val PAGE_SIZE = 500
        private const val HARD_CAP = 50_000
        private const val LOCAL_GUID_PREFIX = "local://"

        /** Server preference holding the minimum progress recorded as a view. */
        private const val MINIMUM_PROGRESS_PREF = "MinimumProgressTime"
    }
}
