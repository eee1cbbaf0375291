/*
 * Builds the playback target for a music track by asking the session provider for a scoped
 * connection and user id, then composing a universal-audio URL. The URL's query carries the user,
 * device, a fresh play session id, the bitrate cap, the lowercased container list and the
 * AAC-over-HTTP transcoding settings. The connection's auth headers go along with the target, and
 * the work runs on the I/O dispatcher.
 */
package com.calrolia.tv.source.emby

import com.calrolia.tv.data.AudioPlaybackRepository
import com.calrolia.tv.data.PlaybackTarget
import com.calrolia.tv.data.ioDispatcher
import java.util.Locale
import kotlin.random.Random
import kotlinx.coroutines.withContext

/**
 * Resolves a music track to a playback URL via Emby's `/Audio/{id}/universal`: the `Container`
 * CSV lists what may be direct-played, and the `TranscodingContainer`/`TranscodingProtocol` pair
 * is the AAC/HTTP fallback for everything else.
 *
 * [nativeContainers] defaults to [EmbyAudioContainers.NATIVE] and can be overridden by callers.
 */
class EmbyAudioPlaybackRepository(
    private val sessions: EmbyMediaSessionProvider,
    private val nativeContainers: List<String> = EmbyAudioContainers.NATIVE,
) : AudioPlaybackRepository {

    /**
     * Built once per instance and lowercased with the root locale, so the result does not depend
     * on the device locale; the default list yields "mp3,flac,m4a,…,wav".
     */
    private val containerCsv: String = nativeContainers.joinToString(",") { it.lowercase(Locale.ROOT) }

    override suspend fun stream(itemId: String, runtimeMs: Long, startPositionMs: Long): PlaybackTarget =
        withContext(ioDispatcher) {
            val scoped = sessions.scoped()
            // A new id is made on each call, and the same value is used both in the URL and as
            // directPlaySessionId.
            val playSessionId = playSessionId(itemId)
            PlaybackTarget(
                mediaId = itemId,
                uri = scoped.conn.url(
                    "/Audio/$itemId/universal",
                    listOf(
                        "UserId" to scoped.userId,
                        "DeviceId" to scoped.conn.deviceId,
                        "PlaySessionId" to playSessionId,
                        "MaxStreamingBitrate" to MAX_STREAMING_BITRATE.toString(),
                        "Container" to containerCsv,
                        "TranscodingContainer" to TRANSCODING_CONTAINER,
                        "TranscodingProtocol" to TRANSCODING_PROTOCOL,
                        "AudioCodec" to TRANSCODING_AUDIO_CODEC,
                    ),
                ),
                directPlaySessionId = playSessionId,
                false,
                startPositionMs = startPositionMs,
                runtimeMs = runtimeMs,
                headers = streamAuthHeaders(scoped.conn),
            )
        }

    companion object {
        const val MAX_STREAMING_BITRATE: Long = 140_000_000

        const val TRANSCODING_CONTAINER: String = "aac"
        const val TRANSCODING_AUDIO_CODEC: String = "aac"
        const val TRANSCODING_PROTOCOL: String = "http"

        /** "nv-audio-{last 12 alphanumerics of the item id}-{random base-36}". */
        fun playSessionId(itemId: String): String {
            // Non-alphanumerics are dropped before taking the tail: "a1b2-c3d4-e5f6-g7h8" filters
            // to 16 characters, of which the last 12 are "c3d4e5f6g7h8". Shorter ids keep all
            // their alphanumerics.
            val stem = itemId.filter { it.isLetterOrDigit() }.takeLast(12)
            // The random range starts at zero, so the base-36 suffix never has a minus sign.
            return "nv-audio-$stem-${Random.nextLong(0L, Long.MAX_VALUE).toString(36)}"
        }
    }
}
