// The Jellyfin stand-in's video playback pieces: media segments read from a sidecar file beside
// the video, and the "server busy" refusal of streams that a test (or --busy-streams) asks for.
package com.calrolia.stubs.jellyfin

import java.io.File
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

private const val TICKS_PER_SECOND = 10_000_000L

/**
 * The media segments of [item]: lines `Intro 0:30 1:30` or `Outro 20:00 22:00` (type, start, end
 * as [h:]m:s) in a sidecar named like the video with `.segments`, e.g. `Episode.segments`. Only
 * the [types] asked for (all when empty), in start order.
 */
internal fun mediaSegments(item: Item, types: List<String>): List<JsonObject> {
    val f = item.file ?: return emptyList()
    val sidecar = File(f.parentFile, f.nameWithoutExtension + ".segments").takeIf { it.isFile } ?: return emptyList()
    return sidecar.readLines().mapNotNull { line ->
        val parts = line.trim().split(Regex("\\s+"))
        if (parts.size != 3) return@mapNotNull null
        val type = parts[0].replaceFirstChar { it.uppercase() }
        val start = clockSeconds(parts[1]) ?: return@mapNotNull null
        val end = clockSeconds(parts[2]) ?: return@mapNotNull null
        if (types.isNotEmpty() && types.none { it.equals(type, ignoreCase = true) }) return@mapNotNull null
        Triple(type, start, end)
    }.sortedBy { it.second }.map { (type, start, end) ->
        buildJsonObject {
            put("Id", hashId("segment:${item.id}:$type:$start"))
            put("ItemId", item.id)
            put("Type", type)
            put("StartTicks", start * TICKS_PER_SECOND)
            put("EndTicks", end * TICKS_PER_SECOND)
        }
    }
}

/**
 * What a sidecar named like the video with `.audio` says of its audio streams, a line each:
 * `eng 6 Theatrical` (language, channel count, an optional title). The first line describes the
 * default stream; the others are further streams, numbered after the subtitles so those keep
 * their indexes. Empty without a sidecar.
 */
internal fun describedAudio(item: Item): List<JsonObject> {
    val f = item.file ?: return emptyList()
    val sidecar = File(f.parentFile, f.nameWithoutExtension + ".audio").takeIf { it.isFile } ?: return emptyList()
    return sidecar.readLines().mapNotNull { line ->
        val parts = line.trim().split(Regex("\\s+"), limit = 3)
        val channels = parts.getOrNull(1)?.toIntOrNull() ?: return@mapNotNull null
        buildJsonObject {
            put("Language", parts[0])
            put("Channels", channels)
            put("Codec", "aac")
            parts.getOrNull(2)?.let { put("Title", it) }
        }
    }
}

/** The chapters of a video from a sidecar named like it with `.chapters`, a line each: `5:00 The depot` (start as [h:]m:s, name). */
internal fun describedChapters(item: Item): List<JsonObject> {
    val f = item.file ?: return emptyList()
    val sidecar = File(f.parentFile, f.nameWithoutExtension + ".chapters").takeIf { it.isFile } ?: return emptyList()
    return sidecar.readLines().mapNotNull { line ->
        val parts = line.trim().split(Regex("\\s+"), limit = 2)
        val start = clockSeconds(parts[0]) ?: return@mapNotNull null
        buildJsonObject {
            put("StartPositionTicks", start * TICKS_PER_SECOND)
            // No chapter images: the date Jellyfin sends for none.
            put("ImageDateModified", "0001-01-01T00:00:00.0000000Z")
            parts.getOrNull(1)?.let { put("Name", it) }
        }
    }
}

/** `1:02:03`, `2:03` or `3` as seconds. */
private fun clockSeconds(text: String): Long? =
    text.split(':').fold(0L as Long?) { acc, part -> part.toLongOrNull()?.let { n -> acc?.times(60)?.plus(n) } }

/** Streams the stand-in was asked to refuse, the way a loaded server answers: 503, Retry-After and a sentence. */
internal class BusyStreams {
    private var left = 0
    private var retryAfterSeconds = 0
    private var sentence = ""

    @Synchronized fun ask(count: Int, retryAfterSeconds: Int, sentence: String) {
        left = count
        this.retryAfterSeconds = retryAfterSeconds
        this.sentence = sentence
    }

    /** Answers [c] with the refusal while refusals are left; false when the stream may be served. */
    @Synchronized fun refuse(c: Call): Boolean {
        if (left <= 0) return false
        left--
        c.exchange.responseHeaders.add("Retry-After", retryAfterSeconds.toString())
        c.send(503, JsonPrimitive(sentence).toString().toByteArray(), "application/json; charset=utf-8")
        return true
    }
}

/** The subtitle provider plugin the stand-in's package catalogue carries. */
internal const val SUBTITLE_PLUGIN = "Open Subtitles"

/** A catalogue package's and its installed plugin's id. */
private fun pluginGuid(name: String) = java.util.UUID.nameUUIDFromBytes("stand-in:$name".toByteArray()).toString()

/**
 * Remote subtitles the way a provider plugin finds them: the provider's store is a hidden
 * `.subtitle-provider` folder beside the video (the library scan skips it), holding files named
 * like the video plus a language tag (`Film.en.srt`). Nothing is found until the provider plugin is installed from the
 * catalogue; a download copies the file beside the video, where it becomes a subtitle stream.
 * The catalogue also carries one package for each repository added to the server, named as the repository.
 */
internal class StandInSubtitles {
    private val installed = mutableSetOf<String>()

    /** The plugin repositories, as `/Repositories` reads and replaces them. */
    @Volatile var repositories: List<JsonObject> = emptyList()

    @Synchronized fun plugins(): List<JsonObject> = installed.map { name ->
        buildJsonObject {
            put("Name", name)
            put("Version", "1.0.0.0")
            put("ConfigurationFileName", "$name.xml")
            put("Description", if (name == SUBTITLE_PLUGIN) "Downloads subtitles" else "From the $name repository")
            put("Id", pluginGuid(name))
            put("CanUninstall", true)
            put("HasImage", false)
            put("Status", "Active")
        }
    }

    fun packages(): List<JsonObject> = (listOf(SUBTITLE_PLUGIN) + repositories.filter { (it["Enabled"] as? JsonPrimitive)?.content != "false" }
        .mapNotNull { (it["Name"] as? JsonPrimitive)?.content }).map { name ->
        val about = if (name == SUBTITLE_PLUGIN) "Download subtitles for your media" else "From the $name repository"
        buildJsonObject {
            put("name", name)
            put("description", about)
            put("overview", about)
            put("owner", "stand-in")
            put("category", if (name == SUBTITLE_PLUGIN) "Subtitles" else "General")
            put("guid", pluginGuid(name))
            put("versions", kotlinx.serialization.json.JsonArray(emptyList()))
        }
    }

    /** Installs the catalogue's package [name]; false when the catalogue has no such package. */
    @Synchronized fun install(name: String): Boolean {
        val found = packages().mapNotNull { (it["name"] as? JsonPrimitive)?.content }.firstOrNull { it.equals(name, ignoreCase = true) } ?: return false
        installed += found
        return true
    }

    /** Uninstalls the plugin with [id]; false when none is installed. */
    @Synchronized fun uninstall(id: String): Boolean = installed.removeIf { pluginGuid(it).replace("-", "") == id.replace("-", "").lowercase() }

    /** The provider's subtitles for [item] in [language] (two or three letters); none without the plugin. */
    @Synchronized fun search(item: Item, language: String): List<JsonObject> {
        val video = item.file ?: return emptyList()
        if (SUBTITLE_PLUGIN !in installed) return emptyList()
        return candidates(video).filter { (_, lang) -> sameLanguage(lang, language) }.map { (f, lang) ->
            buildJsonObject {
                put("Id", hashId("subtitle:" + f.name))
                put("ProviderName", SUBTITLE_PLUGIN)
                put("Name", f.name)
                put("Format", f.extension.lowercase())
                put("ThreeLetterISOLanguageName", java.util.Locale.forLanguageTag(lang).isO3Language)
                put("DownloadCount", f.length().toInt())
                put("IsHashMatch", false)
            }
        }
    }

    /** Copies the provider's [subtitleId] beside [item]'s video; false when the provider has no such file for it. */
    @Synchronized fun download(item: Item, subtitleId: String): Boolean {
        val video = item.file ?: return false
        if (SUBTITLE_PLUGIN !in installed) return false
        val (f, lang) = candidates(video).firstOrNull { hashId("subtitle:" + it.first.name) == subtitleId } ?: return false
        f.copyTo(File(video.parentFile, "${video.nameWithoutExtension}.$lang.${f.extension}"), overwrite = true)
        return true
    }

    private fun candidates(video: File): List<Pair<File, String>> {
        val base = video.nameWithoutExtension
        return File(video.parentFile, ".subtitle-provider").listFiles().orEmpty().filter { it.isFile && it.name.startsWith("$base.") }.mapNotNull { f ->
            val lang = f.nameWithoutExtension.removePrefix("$base.").takeIf { it.isNotEmpty() && '.' !in it } ?: return@mapNotNull null
            f to lang
        }
    }

    private fun sameLanguage(a: String, b: String): Boolean {
        fun iso3(tag: String) = runCatching { java.util.Locale.forLanguageTag(tag).isO3Language }.getOrDefault(tag)
        return iso3(a).equals(iso3(b), ignoreCase = true)
    }
}
