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
