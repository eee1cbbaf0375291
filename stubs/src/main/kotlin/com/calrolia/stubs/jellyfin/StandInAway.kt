// The Jellyfin stand-in's answer to a client away from home: a video's bitrate, read from the
// media folder, and, when PlaybackInfo's MaxStreamingBitrate is below it, the transcode the server
// offers instead of the file, at that bitrate; and the transcode that burns in a chosen subtitle.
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
 * for the play session [playSessionId], the file no longer offered directly. A [request] that turns
 * direct play off and names a subtitle stream of the source gets a transcode with that subtitle
 * burned in, at the lower of the bitrate and [maxBps].
 */
internal fun playbackSourceDto(item: Item, maxBps: Long?, playSessionId: String, request: JsonObject? = null): JsonObject {
    val source = mediaSourceDto(item, request)
    val burn = request?.long("SubtitleStreamIndex")?.takeIf {
        request.bool("EnableDirectPlay") == false && request.string("MediaSourceId")?.let(::normId) == item.id && it - 2 in item.subtitles().indices
    }
    val bitrate = describedBitrate(item)
    val rated = bitrate?.let { JsonObject(source + ("Bitrate" to JsonPrimitive(it))) } ?: source
    if (burn == null && (bitrate == null || maxBps == null || maxBps <= 0 || bitrate <= maxBps)) return rated
    val rate = listOfNotNull(bitrate, maxBps?.takeIf { it > 0 }).minOrNull()
    val url = "/Videos/${item.id}/stream.ts?MediaSourceId=${item.id}&PlaySessionId=$playSessionId" +
        (rate?.let { val audio = minOf(TRANSCODE_AUDIO_BPS, it / 4); "&VideoBitrate=${it - audio}&AudioBitrate=$audio" } ?: "") +
        (burn?.let { "&SubtitleStreamIndex=$it&SubtitleMethod=Encode&TranscodeReasons=SubtitleCodecNotSupported" } ?: "&TranscodeReasons=ContainerBitrateExceedsLimit")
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
