// The Jellyfin stand-in's answer to a client away from home: a video's bitrate, read from the
// media folder, and, when PlaybackInfo's MaxStreamingBitrate is below it, the transcode the server
// offers instead of the file, at that bitrate.
package com.calrolia.stubs.jellyfin

import java.io.File
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** A transcode's audio share of the cap, at most this. */
private const val TRANSCODE_AUDIO_BPS = 192_000L

/** The bitrate of a video in bits per second, from a sidecar named like it with `.bitrate`; null when none says. */
internal fun describedBitrate(item: Item): Long? {
    val f = item.file ?: return null
    return File(f.parentFile, f.nameWithoutExtension + ".bitrate").takeIf { it.isFile }?.readText()?.trim()?.toLongOrNull()
}

/**
 * [item]'s media source as PlaybackInfo answers it to a client that may take [maxBps]: the file as
 * it is when its bitrate is unknown or fits, else a transcode of it at [maxBps] (video plus audio)
 * for the play session [playSessionId], the file no longer offered directly.
 */
internal fun playbackSourceDto(item: Item, maxBps: Long?, playSessionId: String): JsonObject {
    val source = mediaSourceDto(item)
    val bitrate = describedBitrate(item) ?: return source
    val rated = JsonObject(source + ("Bitrate" to JsonPrimitive(bitrate)))
    if (maxBps == null || maxBps <= 0 || bitrate <= maxBps) return rated
    val audio = minOf(TRANSCODE_AUDIO_BPS, maxBps / 4)
    val url = "/Videos/${item.id}/stream.ts?MediaSourceId=${item.id}&PlaySessionId=$playSessionId" +
        "&VideoBitrate=${maxBps - audio}&AudioBitrate=$audio&TranscodeReasons=ContainerBitrateExceedsLimit"
    return JsonObject(
        rated + mapOf(
            "SupportsDirectPlay" to JsonPrimitive(false),
            "SupportsDirectStream" to JsonPrimitive(false),
            "SupportsTranscoding" to JsonPrimitive(true),
            "TranscodingUrl" to JsonPrimitive(url),
            "TranscodingContainer" to JsonPrimitive("ts"),
        ),
    )
}
