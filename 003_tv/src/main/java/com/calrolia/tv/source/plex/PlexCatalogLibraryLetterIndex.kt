package com.calrolia.tv.source.plex

import com.calrolia.tv.model.BrowseFilter
import com.calrolia.tv.model.BrowseSort
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The jump-rail index for a library: for each letter, the position of the first row filed under it.
 * Only the unfiltered library gets an index; any other filter yields an empty map.
 *
 * The library's top level is first listed in name order (descending when asked) and every entry is
 * bucketed by [PlexSectionIndex.letterOf], indexed at its own first row. If that listing fails, Plex's
 * `/firstCharacter` buckets are used instead: their counts are summed in order, and a bucket whose key
 * does not start with A–Z is filed under `#`. A failure there yields an empty map.
 */
internal suspend fun PlexCatalog.libraryLetterIndex(
    filter: BrowseFilter,
    descending: Boolean,
    libraryId: String,
): Map<Char, Int> = withContext(Dispatchers.IO) {
    if (filter != BrowseFilter.None) return@withContext emptyMap()

    val walkedOrder = if (descending) BrowseSort.NameDesc else BrowseSort.NameAsc
    val walked = runCatching { folderLevel(libraryId, "", walkedOrder) }.getOrNull()

    if (walked != null) {
        return@withContext buildMap {
            // The listing is name-ordered, so putIfAbsent keeps each letter's first row; entries
            // A, A, B give A to 0 and B to 2.
            walked.forEachIndexed { index, entry -> putIfAbsent(PlexSectionIndex.letterOf(entry), index) }
        }
    }

    // The listing could not be read: fall back to the per-letter counts Plex reports for the section.
    runCatching {
        val counts = sessions.connection().getContainer("/library/sections/$libraryId/firstCharacter")
            .directory
            .filter { (it.size ?: 0) > 0 }
        // Reversed for descending so the running totals follow the rows from the top of the
        // descending listing.
        val buckets = if (descending) counts.reversed() else counts
        buildMap {
            var total = 0
            buckets.forEach { bucket ->
                val character = bucket.key.trim().firstOrNull()
                if (character != null) {
                    val upper = character.uppercaseChar()
                    val label = if (upper in 'A'..'Z') upper else '#'
                    // putIfAbsent: several buckets can map to the same letter; the first one keeps it.
                    putIfAbsent(label, total)
                    // The total advances after the put, so each bucket starts at the sum of the
                    // counts before it; counts A=3, B=5 give A to 0 and B to 3.
                    total += (bucket.size ?: 0)
                }
            }
        }
    }.getOrDefault(emptyMap())
}
