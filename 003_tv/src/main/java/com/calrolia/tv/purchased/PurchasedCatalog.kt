package com.calrolia.tv.purchased

import com.calrolia.tv.model.BrowseFilter
import com.calrolia.tv.model.BrowseSort
import com.calrolia.tv.model.Library
import com.calrolia.tv.model.MediaCard
import com.calrolia.tv.model.MediaDetail
import com.calrolia.tv.model.MediaFlags
import com.calrolia.tv.model.MediaPage
import com.calrolia.tv.source.MediaCatalog

/**
 * The server's catalog with the purchased walls of [ledger] beside its libraries: a wall switched
 * on on this device, and holding titles, is one more library; its titles open a detail page whose
 * Watch hands the title to the store. Everything else is [inner]'s.
 */
class PurchasedCatalog(private val inner: MediaCatalog, val ledger: PurchasedLedger) : MediaCatalog by inner {

    /** The server's libraries, less the purchased walls switched off here, then this device's walls the server does not serve. */
    override suspend fun libraries(): List<Library> {
        val enabled = ledger.enabledWalls()
        val server = PurchasedWalls.applyOptIn(inner.libraries(), enabled)
        val served = PurchasedWalls.serverWalls(server).mapNotNull { it.purchased?.wall }
        val snapshot = ledger.snapshot()
        val local = PurchasedWalls.menuEntries(enabled, snapshot).filter { it !in served }.map { wall ->
            Library(wall.id, wall.label, wall.collectionType, PurchasedLibrary(wall, snapshot.dateOf(wall.source)))
        }
        return server + local
    }

    private fun isLocalWall(id: String) = PurchasedWalls.isWallId(id)

    /** The wall's titles, by [PurchasedWalls.sortKeyOf]; a search keeps the titles holding it, other filters keep none. */
    private fun wallCards(wallId: String, sort: BrowseSort = BrowseSort.NameAsc, filter: BrowseFilter = BrowseFilter.None): List<MediaCard> {
        val sorted = ledger.entries().filter { it.wall.id == wallId }
            .filter { filter.genre == null && filter.rating == null && it.title.contains(filter.search, ignoreCase = true) }
            .sortedBy { PurchasedWalls.sortKeyOf(it.title) }
        return (if (sort == BrowseSort.NameDesc) sorted.reversed() else sorted).map(::cardOf)
    }

    private fun cardOf(e: PurchasedLedger.Entry) = MediaCard(
        id = e.cardId, title = e.title, year = null, posterUrl = null,
        itemType = if (e.wall.kind == "show") "Series" else "Movie",
        purchased = PurchasedTitle(e.wall.source, e.storeId, e.watchUrl),
    )

    override suspend fun items(libraryId: String, startIndex: Int, limit: Int, posterWidthPx: Int, sort: BrowseSort, filter: BrowseFilter): MediaPage {
        if (!isLocalWall(libraryId)) return inner.items(libraryId, startIndex, limit, posterWidthPx, sort, filter)
        val cards = wallCards(libraryId, sort, filter)
        val size = minOf(limit, PurchasedWalls.pageSize(cards.size, startIndex))
        return MediaPage(if (size > 0) cards.subList(startIndex, startIndex + size) else emptyList(), cards.size)
    }

    override suspend fun libraryGenres(libraryId: String): List<String> =
        if (isLocalWall(libraryId)) emptyList() else inner.libraryGenres(libraryId)

    override suspend fun libraryLetterIndex(libraryId: String, descending: Boolean, filter: BrowseFilter): Map<Char, Int> =
        if (!isLocalWall(libraryId)) inner.libraryLetterIndex(libraryId, descending, filter)
        else PurchasedWalls.letterIndexOf(wallCards(libraryId, if (descending) BrowseSort.NameDesc else BrowseSort.NameAsc, filter).map { PurchasedWalls.sortKeyOf(it.title) })

    override suspend fun children(parentId: String, startIndex: Int, limit: Int, posterWidthPx: Int, parentKind: String?): MediaPage =
        if (isLocalWall(parentId)) items(parentId, startIndex, limit, posterWidthPx)
        else inner.children(parentId, startIndex, limit, posterWidthPx, parentKind)

    override suspend fun allChildren(parentId: String, posterWidthPx: Int, parentKind: String?): List<MediaCard> =
        if (isLocalWall(parentId)) wallCards(parentId) else inner.allChildren(parentId, posterWidthPx, parentKind)

    /** A purchased title's page: its name, and the store that sells it (the page's Watch opens it there). */
    override suspend fun itemDetail(itemId: String, backdropWidthPx: Int, posterWidthPx: Int): MediaDetail? {
        if (!PurchasedWalls.isPurchasedCardId(itemId)) return inner.itemDetail(itemId, backdropWidthPx, posterWidthPx)
        val e = ledger.entries().firstOrNull { it.cardId == itemId } ?: return null
        val card = cardOf(e)
        return MediaDetail(
            id = card.id, title = e.title, year = null,
            overview = "Bought on ${e.wall.source.label}" + (ledger.snapshot().dateOf(e.wall.source)?.let { ", as listed on $it" } ?: "") + ".",
            runtimeMs = 0, genres = emptyList(), officialRating = null, communityRating = null, posterUrl = null, backdropUrl = null,
            isFolder = false, resumePositionMs = 0, played = false, itemType = card.itemType, purchased = card.purchased,
        )
    }

    override suspend fun mediaFlags(itemId: String): MediaFlags =
        if (PurchasedWalls.isPurchasedCardId(itemId)) MediaFlags(null, null, null, null, null, null) else inner.mediaFlags(itemId)

    /**
     * Previews ([apply] false) or keeps ([apply] true) a purchase list on this device. A text
     * that is not a purchase list is refused.
     */
    override suspend fun importPurchasedCatalog(apply: Boolean, catalogJson: String): PurchasedImportOutcome {
        val parsed = runCatching { PurchasedLedger.parse(catalogJson) }.getOrElse { return PurchasedImportOutcome.Refused("That is not a purchase list.") }
        val counts = parsed.entries.groupingBy { it.wall.id }.eachCount()
        val text = PurchasedWalls.snapshotNote(PurchasedSnapshot(parsed.dates, counts)) ?: "The list holds no titles."
        if (!apply) return PurchasedImportOutcome.Planned(summary(parsed.entries.size, planned = true), text)
        ledger.store(catalogJson)
        return PurchasedImportOutcome.Applied(summary(parsed.entries.size, planned = false), text)
    }

    private fun summary(n: Int, planned: Boolean): String {
        val titles = if (n == 1) "1 title" else "$n titles"
        return if (planned) "$titles to bring in" else "Brought in $titles"
    }
}
