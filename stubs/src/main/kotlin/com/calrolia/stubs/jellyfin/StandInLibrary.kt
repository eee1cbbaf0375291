// A stand-in for a Jellyfin server, for development and tests (not a Jellyfin implementation).
// This file turns a media folder into items: one library per top-level subfolder.
package com.calrolia.stubs.jellyfin

import java.io.File
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO

internal enum class Kind(val type: String, val isFolder: Boolean, val mediaType: String?) {
    COLLECTION("CollectionFolder", true, null),
    FOLDER("Folder", true, null),
    MOVIE("Movie", false, "Video"),
    VIDEO("Video", false, "Video"),
    SERIES("Series", true, null),
    SEASON("Season", true, null),
    EPISODE("Episode", false, "Video"),
    ARTIST("MusicArtist", true, null),
    ALBUM("MusicAlbum", true, null),
    AUDIO("Audio", false, "Audio"),
    PHOTO_ALBUM("PhotoAlbum", true, null),
    PHOTO("Photo", false, "Photo"),
    BOOK("Book", false, "Book"),
    AUDIOBOOK("AudioBook", false, "Audio"),
}

internal val VIDEO_EXT = setOf("mp4", "m4v", "mkv", "avi", "mov", "webm", "ts", "wmv", "mpg", "mpeg")
internal val AUDIO_EXT = setOf("mp3", "flac", "m4a", "aac", "ogg", "opus", "wav")
internal val IMAGE_EXT = setOf("png", "jpg", "jpeg", "gif", "webp", "bmp")
internal val BOOK_EXT = setOf("cbz", "cbr", "cb7", "cbt", "pdf", "epub", "mobi")
/** Image subtitle sidecars (PGS), by extension, with the codec the server names them by. */
internal val IMAGE_SUBTITLE_CODECS = mapOf("sup" to "pgssub")
internal val SUBTITLE_EXT = setOf("srt", "vtt", "ass", "ssa") + IMAGE_SUBTITLE_CODECS.keys
private val POSTER_NAMES = setOf("poster", "folder", "cover")
private val BACKDROP_NAMES = setOf("backdrop", "fanart", "background")

/** Ticks are 100 ns; the stand-in can't probe files, so the run time is fixed per item type. */
private const val TICKS_PER_MINUTE = 600_000_000L

internal class Item(
    val id: String,
    val kind: Kind,
    val name: String,
    val parent: Item?,
    /** The folder for folder items and books in parts, the media file otherwise (a season may have no folder of its own). */
    val path: File,
    val collectionType: String? = null,
    val image: File? = null,
    val backdrop: File? = null,
    val indexNumber: Int? = null,
    val year: Int? = null,
) {
    val children = mutableListOf<Item>()
    val library: Item = parent?.library ?: this
    val file: File? get() = if (kind.isFolder || path.isDirectory) null else path
    val dateCreated: Instant =
        if (path.exists()) Instant.ofEpochMilli(path.lastModified()) else parent?.dateCreated ?: Instant.EPOCH

    fun ancestor(kind: Kind): Item? = generateSequence(parent) { it.parent }.firstOrNull { it.kind == kind }

    val parentIndexNumber: Int? get() = if (kind == Kind.EPISODE) ancestor(Kind.SEASON)?.indexNumber else null

    /** Like Jellyfin, episodes and tracks sort by their numbers, everything else by name less a leading article. */
    val sortName: String
        get() = when (kind) {
            Kind.EPISODE -> "%03d - %04d - %s".format(parentIndexNumber ?: 0, indexNumber ?: 0, name.lowercase())
            Kind.AUDIO -> "%04d - %s".format(indexNumber ?: 0, name.lowercase())
            Kind.SEASON -> "season %04d".format(indexNumber ?: 0)
            else -> name.lowercase().replace(Regex("^(the|a|an)\\s+"), "")
        }

    val runTimeTicks: Long?
        get() = when (kind) {
            Kind.MOVIE -> 90 * TICKS_PER_MINUTE
            Kind.EPISODE -> 22 * TICKS_PER_MINUTE
            Kind.VIDEO -> 10 * TICKS_PER_MINUTE
            Kind.AUDIO -> 3 * TICKS_PER_MINUTE
            Kind.AUDIOBOOK -> if (children.isEmpty()) 60 * TICKS_PER_MINUTE else children.sumOf { it.runTimeTicks ?: 0L }
            else -> null
        }

    fun descendants(): List<Item> = children.flatMap { listOf(it) + it.descendants() }

    /** Sidecar subtitles: files next to the video named like it, e.g. `Film.srt` or `Film.en.srt`. */
    fun subtitles(): List<File> {
        val f = file ?: return emptyList()
        if (kind.mediaType != "Video") return emptyList()
        val base = f.nameWithoutExtension
        return f.parentFile.listFiles().orEmpty()
            .filter { it.isFile && it.extension.lowercase() in SUBTITLE_EXT }
            .filter { it.nameWithoutExtension == base || it.nameWithoutExtension.startsWith("$base.") }
            .sortedBy { it.name }
    }
}

/** Maps a top-level folder name to a Jellyfin collection type; null is a mixed library. */
internal fun collectionTypeOf(folderName: String): String? {
    val n = folderName.lowercase()
    return when {
        "movie" in n || "film" in n -> "movies"
        "show" in n || "series" in n || n == "tv" || n.startsWith("tv ") -> "tvshows"
        "music" in n -> "music"
        "photo" in n || "picture" in n -> "photos"
        "book" in n || "comic" in n -> "books"
        else -> null
    }
}

internal fun normId(id: String): String = id.replace("-", "").lowercase()

/**
 * A name-based (MD5) UUID without dashes, so the same text always gives the same id, and a rescan
 * of an unchanged tree keeps every id.
 */
internal fun hashId(text: String): String = UUID.nameUUIDFromBytes(text.toByteArray()).toString().replace("-", "")

/** One scan of the media folder. Never changed after the constructor; a rescan builds a new one. */
internal class MediaLibrary(val root: File, private val folders: List<LibraryFolder>? = null) {
    val libraries = mutableListOf<Item>()
    val byId = LinkedHashMap<String, Item>()
    private val sizes = ConcurrentHashMap<String, Pair<Int, Int>>()

    init {
        // Configured libraries (after an admin change) take the place of the top-level folders.
        for (folder in folders.orEmpty()) {
            val first = folder.locations.firstOrNull() ?: continue
            val lib = add(Item(folder.id, Kind.COLLECTION, folder.name, null, first, collectionType = folder.collectionType, image = art(first)))
            libraries += lib
            folder.locations.filter { it.isDirectory }.forEach { scan(folder.collectionType, it, lib) }
        }
        for (dir in if (folders == null) dirs(root) else emptyList()) {
            val type = collectionTypeOf(dir.name)
            val lib = add(Item(idFor(dir), Kind.COLLECTION, dir.name, null, dir, collectionType = type, image = art(dir)))
            libraries += lib
            scan(type, dir, lib)
        }
    }

    /** A library's folders. */
    fun locationsOf(lib: Item): List<File> = folders?.firstOrNull { it.id == lib.id }?.locations ?: listOf(lib.path)

    private fun scan(type: String?, dir: File, lib: Item) {
        when (type) {
            "movies" -> scanMovies(dir, lib)
            "tvshows" -> scanShows(dir, lib)
            "music" -> scanMusic(dir, lib)
            "photos" -> scanFolders(dir, lib, Kind.PHOTO_ALBUM) { f -> if (f.extension.lowercase() in IMAGE_EXT && !isArt(f)) Kind.PHOTO else null }
            "books" -> scanFolders(dir, lib, Kind.FOLDER, ::bookKind)
            else -> scanFolders(dir, lib, Kind.FOLDER, ::mixedKind)
        }
    }

    val all: List<Item> get() = byId.values.filter { it.kind != Kind.COLLECTION }

    /** Pixel size of an image file, read from its header, or null when it can't be read. */
    fun imageSize(image: File): Pair<Int, Int>? = sizes.getOrPut("${image.path}:${image.lastModified()}") {
        // A failed read is cached as 0 to 0 and then turned into null by the check below, so an
        // unreadable image isn't read again until its modified time changes.
        runCatching {
            ImageIO.createImageInputStream(image).use { input ->
                val reader = ImageIO.getImageReaders(input).next()
                reader.input = input
                (reader.getWidth(0) to reader.getHeight(0)).also { reader.dispose() }
            }
        }.getOrDefault(0 to 0)
    }.takeIf { it.first > 0 && it.second > 0 }

    private fun scanMovies(dir: File, parent: Item) {
        for (sub in dirs(dir)) {
            val videos = files(sub, VIDEO_EXT)
            if (videos.isEmpty()) {
                scanMovies(sub, add(Item(idFor(sub), Kind.FOLDER, sub.name, parent, sub, image = art(sub))))
            } else {
                videos.forEach { movie(it, parent, if (videos.size == 1) sub.name else it.nameWithoutExtension, sub) }
            }
        }
        files(dir, VIDEO_EXT).forEach { movie(it, parent, it.nameWithoutExtension, null) }
    }

    private fun movie(file: File, parent: Item, title: String, folder: File?) {
        val (name, year) = splitYear(title)
        add(
            Item(
                idFor(file), Kind.MOVIE, name, parent, file,
                image = sameName(file) ?: folder?.let { art(it) },
                backdrop = folder?.let { art(it, BACKDROP_NAMES) },
                year = year,
            ),
        )
    }

    private fun scanShows(dir: File, lib: Item) {
        for (sub in dirs(dir)) {
            val (name, year) = splitYear(sub.name)
            val series = add(
                Item(idFor(sub), Kind.SERIES, name, lib, sub, image = art(sub), backdrop = art(sub, BACKDROP_NAMES), year = year),
            )
            for (seasonDir in dirs(sub)) {
                val number = if ("special" in seasonDir.name.lowercase()) 0 else Regex("\\d+").find(seasonDir.name)?.value?.toInt() ?: 1
                val season = add(Item(idFor(seasonDir), Kind.SEASON, seasonDir.name, series, seasonDir, image = art(seasonDir), indexNumber = number))
                files(seasonDir, VIDEO_EXT).forEachIndexed { i, f -> episode(f, season, i) }
            }
            // Episodes straight in the series folder go to a season named after their SxxEyy number.
            files(sub, VIDEO_EXT).groupBy { parseEpisode(it.nameWithoutExtension).first ?: 1 }.toSortedMap().forEach { (n, eps) ->
                val season = series.children.firstOrNull { it.kind == Kind.SEASON && it.indexNumber == n }
                    ?: File(sub, "Season $n").let { add(Item(idFor(it), Kind.SEASON, "Season $n", series, it, indexNumber = n)) }
                eps.forEachIndexed { i, f -> episode(f, season, i) }
            }
        }
        // Videos loose at the top of a shows library become plain Video items under the library,
        // not episodes.
        files(dir, VIDEO_EXT).forEach { add(Item(idFor(it), Kind.VIDEO, it.nameWithoutExtension, lib, it, image = sameName(it))) }
    }

    private fun episode(file: File, season: Item, position: Int) {
        val base = file.nameWithoutExtension
        val number = parseEpisode(base).second ?: (position + 1)
        val title = base.replace(Regex("(?i)^.*?s\\d{1,2}\\s?e\\d{1,3}"), "").trim(' ', '-', '.', '_')
        add(Item(idFor(file), Kind.EPISODE, title.ifEmpty { "Episode $number" }, season, file, image = sameName(file), indexNumber = number))
    }

    private fun scanMusic(dir: File, lib: Item) {
        for (artistDir in dirs(dir)) {
            val artist = add(
                Item(idFor(artistDir), Kind.ARTIST, artistDir.name, lib, artistDir, image = art(artistDir), backdrop = art(artistDir, BACKDROP_NAMES)),
            )
            for (albumDir in dirs(artistDir)) {
                val (name, year) = splitYear(albumDir.name)
                tracks(albumDir, add(Item(idFor(albumDir), Kind.ALBUM, name, artist, albumDir, image = art(albumDir), year = year)))
            }
            tracks(artistDir, artist)
        }
        tracks(dir, lib)
    }

    private fun tracks(dir: File, parent: Item) {
        files(dir, AUDIO_EXT).forEachIndexed { i, f ->
            val m = Regex("^(\\d{1,3})[\\s.\\-_]+(.+)$").find(f.nameWithoutExtension)
            val name = m?.groupValues?.get(2)?.trim() ?: f.nameWithoutExtension
            add(Item(idFor(f), Kind.AUDIO, name, parent, f, image = sameName(f), indexNumber = m?.groupValues?.get(1)?.toInt() ?: (i + 1)))
        }
    }

    /**
     * Photos, books and mixed libraries: plain folders, and a file kind decided per file. A folder of audiobook
     * files is one audiobook (not a folder), with its files as the parts under it.
     */
    private fun scanFolders(dir: File, parent: Item, folderKind: Kind, kindOf: (File) -> Kind?) {
        for (sub in dirs(dir)) {
            val cover = art(sub) ?: if (folderKind == Kind.PHOTO_ALBUM) files(sub, IMAGE_EXT).firstOrNull() else null
            val kind = if (files(sub, AUDIO_EXT).any { kindOf(it) == Kind.AUDIOBOOK }) Kind.AUDIOBOOK else folderKind
            scanFolders(sub, add(Item(idFor(sub), kind, sub.name, parent, sub, image = cover)), folderKind, kindOf)
        }
        for (f in entries(dir).filter { it.isFile }) {
            val kind = kindOf(f) ?: continue
            val (name, year) = splitYear(f.nameWithoutExtension)
            add(Item(idFor(f), kind, name, parent, f, image = if (kind == Kind.PHOTO) f else sameName(f), indexNumber = partNumber(kind, f), year = year))
        }
    }

    private fun mixedKind(f: File): Kind? {
        val ext = f.extension.lowercase()
        return when {
            ext in VIDEO_EXT -> Kind.VIDEO
            ext in AUDIO_EXT -> Kind.AUDIO
            ext in BOOK_EXT -> Kind.BOOK
            // An image named like a media file next to it is that file's poster, not a photo.
            ext in IMAGE_EXT && !isArt(f) &&
                f.parentFile.listFiles().orEmpty().none { it != f && it.nameWithoutExtension == f.nameWithoutExtension && it.extension.lowercase() !in IMAGE_EXT } -> Kind.PHOTO
            else -> null
        }
    }

    private fun add(item: Item): Item {
        byId[item.id] = item
        item.parent?.children?.add(item)
        return item
    }

    private fun idFor(file: File): String = hashId("jellyfin-stand-in/" + file.relativeTo(root).invariantSeparatorsPath)

    private fun entries(dir: File) = dir.listFiles().orEmpty().filter { !it.name.startsWith(".") }.sortedBy { it.name.lowercase() }

    private fun dirs(dir: File) = entries(dir).filter { it.isDirectory }

    private fun files(dir: File, exts: Set<String>) = entries(dir).filter { it.isFile && it.extension.lowercase() in exts }

    private fun art(dir: File, names: Set<String> = POSTER_NAMES): File? =
        files(dir, IMAGE_EXT).firstOrNull { it.nameWithoutExtension.lowercase() in names }

    private fun isArt(f: File) = f.nameWithoutExtension.lowercase() in POSTER_NAMES + BACKDROP_NAMES

    private fun sameName(file: File): File? =
        files(file.parentFile, IMAGE_EXT).firstOrNull { it.nameWithoutExtension == file.nameWithoutExtension }
}

/** "Night Tram (2015)" → ("Night Tram", 2015). */
internal fun splitYear(title: String): Pair<String, Int?> {
    val m = Regex("\\s*\\((\\d{4})\\)\\s*$").find(title) ?: return title to null
    return title.substring(0, m.range.first).trim().ifEmpty { title } to m.groupValues[1].toInt()
}

/** Season and episode numbers from a file name: S01E02, 1x02, E02 or a leading number. */
internal fun parseEpisode(base: String): Pair<Int?, Int?> {
    Regex("(?i)s(\\d{1,2})\\s?e(\\d{1,3})").find(base)?.let { return it.groupValues[1].toInt() to it.groupValues[2].toInt() }
    Regex("(?i)\\b(\\d{1,2})x(\\d{1,3})\\b").find(base)?.let { return it.groupValues[1].toInt() to it.groupValues[2].toInt() }
    Regex("(?i)(?:^|[^a-z])ep?\\s?(\\d{1,3})\\b").find(base)?.let { return null to it.groupValues[1].toInt() }
    Regex("^(\\d{1,3})\\b").find(base)?.let { return null to it.groupValues[1].toInt() }
    return null to null
}
