// A stand-in for a Jellyfin server, for development and tests (not a Jellyfin implementation).
// This file reads a title's detail (overview, genres, ratings, cast and crew) from its Kodi-style .nfo file, as Jellyfin does,
// and tells audiobooks apart in a books library: each audio file is a part, numbered by its leading number, of the
// book its folder is (StandInLibrary.kt).
package com.calrolia.stubs.jellyfin

import java.io.File
import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import org.w3c.dom.Element

/** The .nfo beside an item: `<file>.nfo` or `movie.nfo` for a film, `tvshow.nfo` for a show, `season.nfo` for a season. */
internal fun nfoFile(item: Item): File? {
    val candidates = when (item.kind) {
        Kind.SERIES -> listOf(File(item.path, "tvshow.nfo"))
        Kind.SEASON -> listOf(File(item.path, "season.nfo"))
        else -> item.file?.let { listOf(File(it.parentFile, it.nameWithoutExtension + ".nfo"), File(it.parentFile, "movie.nfo")) }.orEmpty()
    }
    return candidates.firstOrNull { it.isFile }
}

internal fun Element.texts(tag: String): List<String> {
    val nodes = getElementsByTagName(tag)
    return (0 until nodes.length).map { nodes.item(it).textContent.trim() }.filter { it.isNotEmpty() }
}

/** The nfo's credits as Jellyfin's People: actors with their roles, then directors, writers and producers. */
private fun people(root: Element): List<Triple<String, String?, String>> {
    val actors = root.getElementsByTagName("actor").let { nodes ->
        (0 until nodes.length).map { nodes.item(it) as Element }
            .mapNotNull { a -> a.texts("name").firstOrNull()?.let { Triple(it, a.texts("role").firstOrNull(), "Actor") } }
    }
    val crew = listOf("director" to "Director", "credits" to "Writer", "producer" to "Producer")
        .flatMap { (tag, type) -> root.texts(tag).map { Triple(it, null, type) } }
    return actors + crew
}

/** Adds the detail fields that the item's .nfo holds; an item without one keeps the fields it has. */
internal fun JsonObjectBuilder.putNfoDetail(item: Item) {
    val file = nfoFile(item) ?: return
    val root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).documentElement
    root.texts("plot").firstOrNull()?.let { put("Overview", it) }
    root.texts("mpaa").firstOrNull()?.let { put("OfficialRating", it) }
    root.texts("rating").firstOrNull()?.toDoubleOrNull()?.let { put("CommunityRating", it) }
    putJsonArray("Genres") { root.texts("genre").forEach { add(it) } }
    putProviderIds(root)
    putJsonArray("People") {
        people(root).forEach { (name, role, type) ->
            addJsonObject {
                put("Name", name)
                put("Id", hashId("jellyfin-stand-in/person/$name"))
                role?.let { put("Role", it) }
                put("Type", type)
            }
        }
    }
}

/** In a books library a book file is a Book and an audio file an AudioBook part. */
internal fun bookKind(f: File): Kind? = when (f.extension.lowercase()) {
    in BOOK_EXT -> Kind.BOOK
    in AUDIO_EXT -> Kind.AUDIOBOOK
    else -> null
}

/** An audiobook part's number: the file name's leading number ("02 - The Lamp"), as Jellyfin reads it. */
internal fun partNumber(kind: Kind, f: File): Int? =
    if (kind == Kind.AUDIOBOOK) Regex("^(\\d{1,3})[\\s.\\-_]").find(f.nameWithoutExtension)?.groupValues?.get(1)?.toInt() else null
