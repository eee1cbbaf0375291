// A stand-in for a Plex Media Server, for development and tests (not a Plex implementation).
// This file turns the Jellyfin stand-in's scan of the media folder into Plex's shapes: sections, ratingKeys,
// Metadata with Media/Part/Stream, and the listings (children, leaves, on deck, continue watching).
package com.calrolia.stubs.plex

import com.calrolia.stubs.jellyfin.Call
import com.calrolia.stubs.jellyfin.HttpError
import com.calrolia.stubs.jellyfin.Item
import com.calrolia.stubs.jellyfin.Kind
import com.calrolia.stubs.jellyfin.MediaLibrary
import com.calrolia.stubs.jellyfin.nfoFacts
import com.calrolia.stubs.jellyfin.nfoFile
import com.calrolia.stubs.jellyfin.texts
import java.io.File
import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/** One Plex library section over a top-level folder of the media folder. */
internal class Section(val key: String, val lib: Item, val type: String)

internal class PlexStandInCatalog(private val library: MediaLibrary) {
    /** ratingKeys are small integers in scan order, as on a Plex server. */
    private val items: List<Item> = library.all
    private val keys: Map<Item, String> = items.withIndex().associate { (i, it) -> it to (i + 1).toString() }
    private val byKeyMap: Map<String, Item> = keys.entries.associate { (k, v) -> v to k }

    /** Films, shows, music and photos become sections; Plex has no section type for books. */
    val sections: List<Section> = library.libraries.mapNotNull { lib ->
        when (lib.collectionType) {
            "movies" -> "movie"
            "tvshows" -> "show"
            "music" -> "artist"
            "photos" -> "photo"
            else -> null
        }?.let { lib to it }
    }.mapIndexed { i, (lib, type) -> Section((i + 1).toString(), lib, type) }

    fun section(key: String): Section? = sections.firstOrNull { it.key == key }

    fun byKey(key: String): Item? = byKeyMap[key]

    fun keyOf(item: Item): String = keys.getValue(item)

    fun keyOfFile(f: File): String? = items.firstOrNull { it.path.canonicalFile == f.canonicalFile }?.let(::keyOf)

    /** The `key` parameter of scrobble, unscrobble and progress, as an existing ratingKey. */
    fun keyParam(c: Call): String {
        if (c.q("identifier") != "com.plexapp.plugins.library") throw HttpError(400, "identifier must be com.plexapp.plugins.library")
        val key = c.q("key") ?: throw HttpError(400, "key missing")
        byKey(key) ?: throw HttpError(404, "No item $key")
        return key
    }

    /** What a section's `/all` lists: every film of a movie section (however deep its folder), else the top level. */
    fun topLevel(section: Section): List<Item> = when (section.type) {
        "movie" -> section.lib.descendants().filter { it.kind == Kind.MOVIE || it.kind == Kind.VIDEO }
        else -> section.lib.children.toList()
    }

    /** Plex's metadata type numbers, as `/all?type=` takes them. */
    private val typeNumbers = mapOf("1" to "movie", "2" to "show", "3" to "season", "4" to "episode", "8" to "artist", "9" to "album", "10" to "track")

    /**
     * What `/all?type=N` lists: every item of that type in the section (e.g. 4: the episodes of a show section);
     * no type lists the top level. A type number Plex does not have is refused; one the section does not hold lists nothing.
     */
    fun ofType(section: Section, type: String?): List<Item> {
        if (type == null) return topLevel(section)
        val wanted = typeNumbers[type] ?: throw HttpError(400, "Unknown type $type")
        return section.lib.descendants().filter { plexType(it) == wanted }
    }

    fun filtered(section: Section, genre: String?, title: String?, contentRating: String?, type: String? = null): List<Item> =
        ofType(section, type).filter { item ->
            val facts = nfoFacts(item)
            (genre.isNullOrBlank() || facts.genres.any { it.equals(genre, ignoreCase = true) }) &&
                (title.isNullOrBlank() || item.name.contains(title, ignoreCase = true)) &&
                (contentRating == null || (if (contentRating.isEmpty()) facts.officialRating == null else facts.officialRating in contentRating.split(',')))
        }

    fun sortTitle(item: Item): String = item.name.replace(Regex("^(?i)(the|a|an)\\s+"), "")

    fun sorted(items: List<Item>, sort: String?, plays: Map<String, PlayState>): List<Item> {
        val (field, dir) = (sort ?: "titleSort:asc").split(':').let { it[0] to it.getOrElse(1) { "asc" } }
        val cmp: Comparator<Item> = when (field) {
            "addedAt" -> compareBy { it.dateCreated }
            "originallyAvailableAt", "year" -> compareBy { it.year ?: 0 }
            "rating" -> compareBy { nfoFacts(it).communityRating ?: 0.0 }
            "lastViewedAt" -> compareBy { plays[keyOf(it)]?.lastViewedAt ?: 0L }
            "titleSort", "title" -> compareBy { sortTitle(it).lowercase() }
            else -> throw HttpError(400, "Unknown sort $field")
        }
        return items.sortedWith(if (dir == "desc") cmp.reversed() else cmp)
    }

    fun children(item: Item): List<Item> = item.children.sortedWith(compareBy({ it.indexNumber ?: 0 }, { it.name.lowercase() }))

    fun leaves(item: Item): List<Item> = children(item).flatMap { if (it.kind.isFolder) leaves(it) else listOf(it) }

    /** What the owner is part-way through, last viewed first. */
    fun inProgress(plays: Map<String, PlayState>): List<Item> =
        plays.filter { (_, s) -> s.viewOffset > 0 }.entries.sortedByDescending { it.value.lastViewedAt ?: 0L }.mapNotNull { byKey(it.key) }

    /** On deck: what is in progress, then the next unwatched episode of each show with a watched episode. */
    fun onDeck(plays: Map<String, PlayState>): List<Item> {
        val started = inProgress(plays)
        val next = items.filter { it.kind == Kind.SERIES }.mapNotNull { show ->
            val episodes = leaves(show).filter { it.kind == Kind.EPISODE }
            val lastWatched = episodes.indexOfLast { (plays[keyOf(it)]?.viewCount ?: 0) > 0 }
            if (lastWatched < 0) null else episodes.drop(lastWatched + 1).firstOrNull { (plays[keyOf(it)]?.viewCount ?: 0) == 0 }
        }
        return (started + next).distinct()
    }

    private fun plexType(item: Item): String = when (item.kind) {
        Kind.MOVIE -> "movie"
        Kind.VIDEO -> if (item.library.collectionType == "movies") "movie" else "clip"
        Kind.SERIES -> "show"
        Kind.SEASON -> "season"
        Kind.EPISODE -> "episode"
        Kind.ARTIST -> "artist"
        Kind.ALBUM -> "album"
        Kind.AUDIO, Kind.AUDIOBOOK -> "track"
        Kind.PHOTO_ALBUM -> "photoalbum"
        Kind.PHOTO -> "photo"
        else -> "folder"
    }

    /** Run times are fixed per kind, as the Jellyfin stand-in has them (it cannot probe files). */
    fun durationMs(item: Item): Long = (item.runTimeTicks ?: 0L) / 10_000L

    fun durationMsOfFile(f: File): Long = items.firstOrNull { it.file == f }?.let(::durationMs) ?: 0L

    private fun stamp(f: File) = f.lastModified() / 1000

    fun sectionDto(s: Section): JsonObject = buildJsonObject {
        put("key", s.key)
        put("type", s.type)
        put("title", s.lib.name)
        put("hidden", 0)
        // scannedAt here is the section folder's modification time in seconds. A Plex server
        // reports when it last scanned the section.
        put("scannedAt", s.lib.path.lastModified() / 1000)
        putJsonArray("Location") { addJsonObject { put("id", s.key.toInt()); put("path", s.lib.path.absolutePath) } }
    }

    /** Subtitle stream ids of a video: its key × 100 + 3, + 4, … one per sidecar file. */
    fun subtitleStreamIds(item: Item): List<String> = item.subtitles().indices.map { "${keyOf(item).toLong() * 100 + 3 + it}" }

    fun subtitleFile(streamId: String): File? {
        val id = streamId.toLongOrNull() ?: return null
        val item = byKey((id / 100).toString()) ?: return null
        return item.subtitles().getOrNull((id % 100 - 3).toInt())
    }

    /** The image behind a `/library/metadata/{key}/thumb|art/…` path. */
    fun imageAt(path: String): File? {
        val m = Regex("^/library/metadata/(\\d+)/(thumb|art)(/.*)?$").find(path.substringBefore('?')) ?: return null
        val item = byKey(m.groupValues[1]) ?: return null
        return if (m.groupValues[2] == "thumb") item.image else item.backdrop
    }

    fun metadata(
        item: Item,
        play: PlayState?,
        selection: Map<String, String>,
        detail: Boolean,
        decision: String? = null,
        burn: Boolean = false,
    ): JsonObject = buildJsonObject {
        val key = keyOf(item)
        val type = plexType(item)
        put("ratingKey", key)
        put("key", if (item.kind.isFolder) "/library/metadata/$key/children" else "/library/metadata/$key")
        put("type", type)
        put("title", item.name)
        put("titleSort", sortTitle(item))
        put("guid", "plex://$type/${item.id}")
        item.year?.let { put("year", it) }
        item.indexNumber?.let { put("index", it) }
        item.parentIndexNumber?.let { put("parentIndex", it) }
        put("addedAt", item.dateCreated.epochSecond)
        item.image?.let { put("thumb", "/library/metadata/$key/thumb/${stamp(it)}") }
        item.backdrop?.let { put("art", "/library/metadata/$key/art/${stamp(it)}") }
        item.parent?.takeIf { it.kind != Kind.COLLECTION }?.let { p ->
            put("parentRatingKey", keyOf(p))
            put("parentTitle", p.name)
            p.image?.let { put("parentThumb", "/library/metadata/${keyOf(p)}/thumb/${stamp(it)}") }
            p.parent?.takeIf { it.kind != Kind.COLLECTION }?.let { g ->
                put("grandparentRatingKey", keyOf(g))
                put("grandparentTitle", g.name)
                g.image?.let { put("grandparentThumb", "/library/metadata/${keyOf(g)}/thumb/${stamp(it)}") }
                g.backdrop?.let { put("grandparentArt", "/library/metadata/${keyOf(g)}/art/${stamp(it)}") }
            }
        }
        val facts = nfoFacts(item)
        facts.officialRating?.let { put("contentRating", it) }
        facts.communityRating?.let { put("rating", it) }
        nfoFile(item)?.let { f -> DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f).documentElement.texts("plot").firstOrNull() }
            ?.let { put("summary", it) }
        if (item.kind.isFolder) {
            put("childCount", item.children.size)
            put("leafCount", leaves(item).size)
            // viewedLeafCount is always 0 in this stub, whatever the play states hold, while a
            // Plex server counts the watched episodes or tracks under the show, season or album.
            put("viewedLeafCount", 0)
        } else {
            put("duration", durationMs(item))
            play?.takeIf { it.viewCount > 0 }?.let { put("viewCount", it.viewCount) }
            play?.takeIf { it.viewOffset > 0 }?.let { put("viewOffset", it.viewOffset) }
        }
        play?.lastViewedAt?.let { put("lastViewedAt", it / 1000) }
        putJsonArray("Genre") { facts.genres.forEach { g -> addJsonObject { put("tag", g) } } }
        putJsonArray("Guid") { nfoGuids(item).forEach { g -> addJsonObject { put("id", g) } } }
        val file = item.file ?: return@buildJsonObject
        putJsonArray("Media") {
            addJsonObject {
                val ext = file.extension.lowercase()
                val isVideo = item.kind.mediaType == "Video"
                put("id", key.toInt())
                put("duration", durationMs(item))
                put("container", ext)
                // Every video gets the same fixed h264, 1080p, 1920×1080, AAC stereo values, and
                // every audio file gets its extension as its codec, whatever the file holds. A
                // Plex server reports the codecs, resolution and channels it found by analysing
                // the file.
                if (isVideo) {
                    put("videoCodec", "h264")
                    put("videoResolution", "1080")
                    put("width", 1920)
                    put("height", 1080)
                    put("aspectRatio", 1.78)
                    put("audioCodec", "aac")
                    put("audioChannels", 2)
                } else if (item.kind.mediaType == "Audio") {
                    put("audioCodec", ext)
                    put("audioChannels", 2)
                }
                putJsonArray("Part") {
                    addJsonObject {
                        put("id", key.toInt())
                        put("key", "/library/parts/$key/${stamp(file)}/file.$ext")
                        put("file", file.absolutePath)
                        put("size", file.length())
                        put("container", ext)
                        put("duration", durationMs(item))
                        put("accessible", true)
                        put("exists", true)
                        decision?.let { put("decision", it) }
                        if (!detail) return@addJsonObject
                        putJsonArray("Stream") {
                            val selected = selection[key]
                            if (isVideo) {
                                // Stream ids in this stub are derived from the ratingKey (key ×
                                // 100 + 1 for video, + 2 for audio, + 3 onward for subtitles). A
                                // Plex server gives each stream its own id, not one computed from
                                // the item's key.
                                addJsonObject { put("id", key.toLong() * 100 + 1); put("streamType", 1); put("codec", "h264"); put("index", 0); decision?.let { put("decision", if (it == "directplay") "copy" else "transcode") } }
                            }
                            if (isVideo || item.kind.mediaType == "Audio") {
                                addJsonObject { put("id", key.toLong() * 100 + 2); put("streamType", 2); put("codec", if (isVideo) "aac" else ext); put("index", 1); put("selected", true) }
                            }
                            item.subtitles().forEachIndexed { i, sub ->
                                val id = key.toLong() * 100 + 3 + i
                                val lang = sub.nameWithoutExtension.substringAfterLast('.', "").takeIf { it.length in 2..3 && sub.nameWithoutExtension != file.nameWithoutExtension }
                                addJsonObject {
                                    put("id", id)
                                    put("streamType", 3)
                                    put("codec", sub.extension.lowercase())
                                    put("format", sub.extension.lowercase())
                                    put("key", "/library/streams/$id")
                                    lang?.let { put("languageCode", it); put("languageTag", it) }
                                    put("displayTitle", (lang?.uppercase() ?: "Unknown") + " (${sub.extension.uppercase()} External)")
                                    if (selected == id.toString()) {
                                        put("selected", true)
                                        if (burn && decision == "transcode") { put("burn", true); put("decision", "burn") }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
