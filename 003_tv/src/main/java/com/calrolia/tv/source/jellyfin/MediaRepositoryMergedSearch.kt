package com.calrolia.tv.source.jellyfin

import com.calrolia.tv.data.MediaRepository
import com.calrolia.tv.model.BrowseFilter
import com.calrolia.tv.model.BrowseSort
import com.calrolia.tv.model.Library
import com.calrolia.tv.model.MediaCard
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Fan out a search across every sibling library concurrently; return one
 * result list per sibling in the original order. Per-leg failures are
 * swallowed and yield an empty list; cancellation is re-thrown.
 */
private suspend fun MediaRepository.searchSiblings(
    siblings: List<Library>,
    posterWidthPx: Int,
    sort: BrowseSort,
    filter: BrowseFilter,
): List<List<MediaCard>> = coroutineScope {
    val deferred = siblings.map { sibling ->
        async {
            try {
                searchHits(
                    parentId = sibling.id,
                    posterWidthPx = posterWidthPx,
                    sort = sort,
                    filter = filter,
                    applyFilterLocally = false,
                )
            } catch (e: CancellationException) {
                // Cancellation must propagate; otherwise a cancelled search would look like an
                // empty result.
                throw e
            } catch (e: Throwable) {
                // A failed library yields an empty slot, so result positions still line up with
                // siblings.
                emptyList()
            }
        }
    }
    // awaitAll returns results in the order of siblings; no siblings gives an empty list.
    deferred.awaitAll()
}

/**
 * One library's first page of hits for [filter] under [parentId], in [sort] order. With
 * [applyFilterLocally] the server is asked without the search term and the term is matched here,
 * case-insensitively, against each title; otherwise the server matches it.
 */
private suspend fun MediaRepository.searchHits(
    parentId: String,
    posterWidthPx: Int,
    sort: BrowseSort,
    filter: BrowseFilter,
    applyFilterLocally: Boolean,
): List<MediaCard> {
    val asked = if (applyFilterLocally) filter.copy(search = "") else filter
    val hits = items(parentId, posterWidthPx = posterWidthPx, sort = sort, filter = asked).items
    return if (applyFilterLocally) hits.filter { it.title.contains(filter.search, ignoreCase = true) } else hits
}
