package com.calrolia.stubs.jellyfin

import java.util.concurrent.ConcurrentHashMap
import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// Browsing a library: the facts Jellyfin reads from a title's NFO sidecar (genres, the official
// rating, the community rating), the item filters and sort keys over them, and /Genres.

/** What a title's NFO says: `<genre>` (any number), `<mpaa>` (the official rating), `<rating>` (0-10). */
internal class NfoFacts(val genres: List<String>, val officialRating: String?, val communityRating: Double?) {
    companion object {
        val NONE = NfoFacts(emptyList(), null, null)
    }
}

private val nfoCache = ConcurrentHashMap<String, Pair<Long, NfoFacts>>()

/** The facts of [item]'s NFO (the one [nfoFile] finds; read again when it changes), or [NfoFacts.NONE] when it has none. */
internal fun nfoFacts(item: Item): NfoFacts {
    val nfo = nfoFile(item) ?: return NfoFacts.NONE
    val stamp = nfo.lastModified()
    nfoCache[nfo.path]?.takeIf { it.first == stamp }?.let { return it.second }
    val root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(nfo).documentElement
    val facts = NfoFacts(root.texts("genre").distinct(), root.texts("mpaa").firstOrNull(), root.texts("rating").firstOrNull()?.toDoubleOrNull())
    nfoCache[nfo.path] = stamp to facts
    return facts
}

/** A query's values, comma- or pipe-separated (Jellyfin takes genres pipe-delimited). */
private fun Call.values(name: String): List<String> = list(name).flatMap { it.split('|') }.map { it.trim() }.filter { it.isNotEmpty() }

/** Whether [item] passes the query's `genres`, `officialRatings` and `hasOfficialRating` filters. */
internal fun passesBrowseFilters(item: Item, c: Call): Boolean {
    val genres = c.values("genres")
    val ratings = c.values("officialRatings")
    val hasRating = c.bool("hasOfficialRating")
    if (genres.isEmpty() && ratings.isEmpty() && hasRating == null) return true
    val facts = nfoFacts(item)
    return (genres.isEmpty() || facts.genres.any { g -> genres.any { it.equals(g, ignoreCase = true) } }) &&
        (ratings.isEmpty() || ratings.any { it.equals(facts.officialRating, ignoreCase = true) }) &&
        (hasRating == null || (facts.officialRating != null) == hasRating)
}

/** The sort keys over NFO facts: CommunityRating (unrated first, as Jellyfin's ascending order has it) and OfficialRating. */
internal fun browseSortKey(key: String): Comparator<Item>? = when (key.lowercase()) {
    "communityrating" -> compareBy { nfoFacts(it).communityRating ?: -1.0 }
    "officialrating" -> compareBy { nfoFacts(it).officialRating.orEmpty() }
    else -> null
}

/** `/Genres`: the genres of the items in [pool], by name, paged like `/Items`. */
internal fun genresResult(pool: List<Item>, c: Call): JsonObject {
    val names = pool.flatMap { nfoFacts(it).genres }.distinctBy { it.lowercase() }.sortedBy { it.lowercase() }
    val start = (c.int("startIndex") ?: 0).coerceAtLeast(0)
    val slice = names.drop(start).let { l -> c.int("limit")?.takeIf { it >= 0 }?.let { l.take(it) } ?: l }
    return queryResult(
        slice.map { name -> buildJsonObject { put("Name", name); put("Id", hashId("jellyfin-stand-in/genre/" + name.lowercase())); put("Type", "Genre") } },
        names.size, start,
    )
}
