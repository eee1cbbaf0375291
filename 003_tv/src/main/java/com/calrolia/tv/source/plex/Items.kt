package com.calrolia.tv.source.plex

import com.calrolia.tv.model.BrowseFilter
import com.calrolia.tv.model.BrowseSort
import com.calrolia.tv.model.MediaPage

/** Loads one page of a library section's items. */
internal suspend fun PlexCatalog.loadItems(
    filter: BrowseFilter,
    libraryId: String,
    sort: BrowseSort,
    startIndex: Int,
    limit: Int,
    posterWidthPx: Int,
): MediaPage {
    // Unfiltered browsing pages through the section's top folder level when there is one.
    if (filter == BrowseFilter.none) {
        folderLevel(libraryId, "", sort)?.let { level ->
            val conn = sessions.connection()
            // Sort was already handed to folderLevel, so only paging is passed here.
            return page(level, conn, libraryId, startIndex, limit, posterWidthPx)
        }
        // No folder level: fall through to the flat listing.
    }
    val conn = sessions.connection()
    // Paging travels in request headers, not in query parameters.
    val mc = conn.getContainer(
        "/library/sections/$libraryId/all",
        buildList {
            // includeGuids makes Plex return each item's external GUIDs.
            add("includeGuids" to "1")
            addAll(sortParams(sort))
            addAll(filterParams(filter))
        },
        pageHeaders(startIndex, limit),
    )
    return toPage(mc, conn, posterWidthPx)
}
