package com.calrolia.tv.source.jellyfin

import com.calrolia.tv.data.AudioPlaybackRepository
import com.calrolia.tv.data.PlaybackTarget
import com.calrolia.tv.data.ioDispatcher
import com.calrolia.tv.data.stripUrlCredentials

import kotlin.random.Random

import kotlinx.coroutines.withContext

import org.jellyfin.sdk.api.client.extensions.universalAudioApi
import org.jellyfin.sdk.model.serializer.toUUID

/**
 * The Jellyfin [AudioPlaybackRepository]: streams a music track from the
 * server's universal audio endpoint, offering the native container list.
 * Credentials are stripped from the URL and travel in
 * [PlaybackTarget.authHeaders] alone.
 */
class JellyfinAudioPlaybackRepository(
    private val provider: JellyfinClientProvider,
    /** The containers offered to the server; defaults to [AudioContainers.NATIVE]. */
    private val nativeContainers: List<String> = AudioContainers.NATIVE,
) : AudioPlaybackRepository {
    /**
     * Both positions pass through unchanged, and the item id stands in as the title.
     */
    override suspend fun stream(itemId: String, runtimeMs: Long, startPositionMs: Long): PlaybackTarget =
        withContext(ioDispatcher) {
            // The URL, device id, user id and auth headers all come from this one session, so they
            // describe the same sign-in.
            val session = provider.session()
            // Only the item, the container list, the device and the user are
            // set; every other parameter is left null.
            val url = session.api.universalAudioApi.getUniversalAudioStreamUrl(
                itemId.toUUID(),
                nativeContainers,
                null,
                session.api.deviceInfo.id,
                session.userId,
                null, null, null, null, null, null, null,
                null, null, null, null, null, null, null,
            )

            // Credentials never ride the player URL; they travel as headers.
            PlaybackTarget(
                itemId = itemId,
                streamUrl = stripUrlCredentials(url),
                authHeaders = JellyfinAuthHeaders.forSession(session.api),
                isTranscode = false,
                playSessionId = playSessionId(itemId),
                startPositionMs = startPositionMs,
                runtimeMs = runtimeMs,
            )
        }

    private companion object {
        /**
         * `nv-audio-<item-tail>-<base36>`: the tail is the last 12 letters or
         * digits of the item id, the base-36 random token keeps ids distinct.
         */
        fun playSessionId(itemId: String): String {
            // Dashes and other non-alphanumerics are dropped before the tail is cut, so
            // "a1b2-c3d4" gives "a1b2c3d4"; an id with no letters or digits leaves an empty tail.
            val tail = itemId.filter { it.isLetterOrDigit() }.takeLast(12)
            // The upper bound is exclusive, so the token is never negative and carries no minus
            // sign; Long.MAX_VALUE - 1 in base 36 is at most 13 characters.
            val token = Random.Default.nextLong(0, Long.MAX_VALUE).toString(36)
            return "nv-audio-$tail-$token"
        }
    }
}
