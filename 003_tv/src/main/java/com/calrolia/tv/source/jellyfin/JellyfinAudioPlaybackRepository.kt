package com.calrolia.tv.source.jellyfin

import com.calrolia.tv.data.AudioPlaybackRepository
import com.calrolia.tv.data.ioDispatcher
import com.calrolia.tv.data.PlaybackTarget
import com.calrolia.tv.data.stripUrlCredentials

import kotlin.random.Random

import kotlinx.coroutines.withContext

import org.jellyfin.sdk.api.client.extensions.universalAudioApi
import org.jellyfin.sdk.model.serializer.toUUID

/**
 * Resolves Jellyfin music playback: a universal audio stream URL with its credentials stripped,
 * plus the session's `Authorization` header.
 */
class JellyfinAudioPlaybackRepository(
    private val provider: JellyfinClientProvider,
    private val nativeContainers: List<String> = AudioContainers.NATIVE,
) : AudioPlaybackRepository {

    /**
     * runtimeMs and startPositionMs are passed into the target unchanged.
     */
    override suspend fun stream(itemId: String, runtimeMs: Long, startPositionMs: Long): PlaybackTarget =
        withContext(ioDispatcher) {
            val s = provider.session()
            val url = s.api.universalAudioApi.getUniversalAudioStreamUrl(
                itemId = itemId.toUUID(),
                container = nativeContainers,
                deviceId = s.api.deviceInfo.id,
                userId = s.userId,
            )
            // The stream is authorized by the header built below, not by credentials in the URL.
            val streamUrl = stripUrlCredentials(url)
            val headers = JellyfinAuthHeaders.forSession(s.api)
            PlaybackTarget(
                itemId,
                streamUrl,
                // A distinct shape (nv-audio-…) so a server log can be read per kind.
                playSessionId(itemId),
                false,
                startPositionMs,
                runtimeMs,
                headers = headers,
            )
        }

    /**
     * For itemId "0123456789abcdef", the tail is "456789abcdef". The random value is never
     * negative, so the base-36 suffix has no minus sign.
     */
    private companion object {
        /**
         * "nv-audio-<tail of the item id>-<random base-36 suffix>", so two sessions of the same
         * item stay distinct.
         */
        fun playSessionId(itemId: String): String =
            "nv-audio-${itemId.filter(Char::isLetterOrDigit).takeLast(12)}-${Random.nextLong(0, Long.MAX_VALUE).toString(36)}"
    }
}
