/*
 * Builds Emby audio playback targets. Each stream call resolves the scoped session, creates a play
 * session id, and builds a universal-endpoint URL that lists the native containers to play as they
 * are, with aac over http as the transcoding fallback. The returned target carries the same
 * session id and the connection's stream auth headers.
 */
package com.calrolia.tv.source.emby

import com.calrolia.tv.data.AudioPlaybackRepository
import com.calrolia.tv.data.PlaybackTarget
import com.calrolia.tv.data.ioDispatcher
import kotlin.random.Random
import kotlinx.coroutines.withContext

/**
 * Emby music streaming through the `/Audio/{id}/universal` endpoint, with the native containers
 * from [EmbyAudioContainers] by default.
 */
class EmbyAudioPlaybackRepository(
    private val sessions: EmbyMediaSessionProvider,
    private val nativeContainers: List<String> = EmbyAudioContainers.NATIVE,
) : AudioPlaybackRepository {

    override suspend fun stream(itemId: String, runtimeMs: Long, startPositionMs: Long): PlaybackTarget =
        withContext(ioDispatcher) {
            val s = sessions.scoped()
            // One id per call goes into both the URL and the target, so they name the same play
            // session.
            val playSession = playSessionId(itemId)
            PlaybackTarget(
                itemId,
                s.conn.url(
                    "/Audio/$itemId/universal",
                    listOf(
                        "UserId" to s.userId,
                        "DeviceId" to s.conn.deviceId,
                        "PlaySessionId" to playSession,
                        "MaxStreamingBitrate" to MAX_STREAMING_BITRATE.toString(),
                        "Container" to containerCsv,
                        "TranscodingContainer" to TRANSCODING_CONTAINER,
                        "TranscodingProtocol" to TRANSCODING_PROTOCOL,
                        "AudioCodec" to TRANSCODING_AUDIO_CODEC,
                    ),
                ),
                playSession,
                false,
                startPositionMs,
                runtimeMs,
                authHeaders = s.conn.streamAuthHeaders(),
            )
        }

    /**
     * Lowercased and comma-joined, so ["MP3","Flac"] gives "mp3,flac"; an empty list gives an
     * empty Container value.
     */
    private val containerCsv = nativeContainers.joinToString(",") { it.lowercase() }

    /**
     * playSessionId keeps only the last 12 letters or digits of the item id, so "ab-cd" gives
     * "nv-audio-abcd-" plus the random suffix.
     */
    companion object {
        // Bitrate ceiling in bit/s.
        const val MAX_STREAMING_BITRATE = 140_000_000L

        const val TRANSCODING_CONTAINER = "aac"
        const val TRANSCODING_AUDIO_CODEC = "aac"
        const val TRANSCODING_PROTOCOL = "http"

        // Up to 12 alphanumeric characters of the item id plus a random base-36 suffix.
        fun playSessionId(itemId: String): String =
            "nv-audio-${itemId.filter { it.isLetterOrDigit() }.takeLast(12)}-${Random.nextLong(0, Long.MAX_VALUE).toString(36)}"
    }
}
