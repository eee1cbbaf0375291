package com.calrolia.tv.source.emby

import com.calrolia.tv.data.BurnInSubtitleTrack
import com.calrolia.tv.data.PlaybackMemos
import com.calrolia.tv.data.PlaybackRepository
import com.calrolia.tv.data.PlaybackTarget
import com.calrolia.tv.data.SubtitleTrack
import com.calrolia.tv.data.ioDispatcher
import com.calrolia.tv.model.UnplayableMediaException
import com.calrolia.tv.player.AudioStreamTrack
import com.calrolia.tv.source.jellyfin.JellyfinPlaybackRepository
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * Emby's [PlaybackRepository]: negotiates `POST /Items/{id}/PlaybackInfo` with [deviceProfile],
 * plays the first media source (the server's `TranscodingUrl` when it transcodes, else the static
 * `/Videos/{id}/stream`), and reports start, progress and stop to `/Sessions/Playing`.
 * The token rides in the player's headers ([streamAuthHeaders]), never in the URL.
 */
class EmbyPlaybackRepository(
    private val sessions: EmbyMediaSessionProvider,
    private val deviceProfile: EmbyDeviceProfile,
) : PlaybackRepository {

    override suspend fun resolve(
        itemId: String,
        startPositionMs: Long,
        bitrateCapBps: Long?,
        subtitleStreamIndex: Int?,
    ): PlaybackTarget = withContext(ioDispatcher) {
        val scope = sessions.scoped()
        val conn = scope.conn
        // PlaybackInfo takes an Int bitrate; larger caps are clamped.
        val capBps = bitrateCapBps?.takeIf { it > 0 }?.coerceAtMost(Int.MAX_VALUE.toLong())?.toInt()
        val profile = if (subtitleStreamIndex != null) EmbyProfiles.burningSubtitles(deviceProfile) else deviceProfile
        val info = EmbyJson.decode(
            EmbyPlaybackInfo.serializer(),
            conn.getJson(
                "/Items/$itemId/PlaybackInfo",
                listOf("UserId" to scope.userId),
                method = "POST",
                jsonBody = EmbyJson.encode(
                    EmbyPlaybackInfoRequest.serializer(),
                    EmbyPlaybackInfoRequest(scope.userId, profile, capBps, subtitleStreamIndex = subtitleStreamIndex),
                ),
            ),
        )
        val source = info.mediaSources.firstOrNull()
            ?: throw UnplayableMediaException.of(UnplayableMediaException.Reason.NO_MEDIA_SOURCE)
        val streams = source.mediaStreams
        if (streams.isNotEmpty() && streams.none { it.isOfType(VIDEO) } && streams.any { it.isOfType(AUDIO) }) {
            throw UnplayableMediaException.of(UnplayableMediaException.Reason.AUDIO_ONLY)
        }
        val playSessionId = info.playSessionId.orEmpty()
        val transcodeUrl = source.transcodingUrl?.takeIf(String::isNotBlank)?.let(conn::absolute)
        val streamUrl = transcodeUrl ?: conn.url(
            "/Videos/$itemId/stream",
            buildList {
                add("Static" to "true")
                source.container?.takeIf(String::isNotBlank)?.let { add("Container" to it) }
                source.id?.let { add("MediaSourceId" to it) }
                if (playSessionId.isNotEmpty()) add("PlaySessionId" to playSessionId)
                add("DeviceId" to conn.deviceId)
            },
        )
        val subtitles = streams.filter { it.isOfType(SUBTITLE) && it.deliveryMethod.equals("External", true) }
            .mapNotNull { st ->
                val index = st.index ?: return@mapNotNull null
                val route = st.deliveryUrl?.takeIf(String::isNotBlank) ?: return@mapNotNull null
                val absolute = runCatching { conn.absolute(route) }.getOrNull() ?: return@mapNotNull null
                SubtitleTrack(index, absolute, friendlySubtitleLabel(st, index), st.language, deliveredFormat(absolute, st.codec), st.isForced, st.isDefault)
            }
        val burnIn = streams.filter { it.isOfType(SUBTITLE) && it.deliveryMethod.equals("Encode", true) }
            .mapNotNull { st ->
                val index = st.index ?: return@mapNotNull null
                BurnInSubtitleTrack(index, friendlySubtitleLabel(st, index), st.language, st.codec.orEmpty(), st.isForced, st.isDefault)
            }
        PlaybackTarget(
            itemId = itemId,
            streamUrl = streamUrl,
            playSessionId = playSessionId,
            isTranscode = transcodeUrl != null,
            startPositionMs = startPositionMs.coerceAtLeast(0L),
            runtimeMs = (source.runTimeTicks ?: 0L) / EmbyCatalog.TICKS_PER_MS,
            subtitles = subtitles,
            burnInSubtitles = burnIn,
            burnedInSubtitleIndex = subtitleStreamIndex?.takeIf { i -> transcodeUrl != null && burnIn.any { it.serverIndex == i } },
            authHeaders = conn.streamAuthHeaders(),
            audioTracks = streams.filter { it.isOfType(AUDIO) && it.index != null }.sortedBy { it.index }
                .map { AudioStreamTrack(it.index!!, it.language, it.title, it.channels, it.isDefault, it.codec) },
            capBps = capBps?.toLong(),
            sourceBitrateBps = source.bitrate?.toLong(),
        )
    }

    override suspend fun reportStart(target: PlaybackTarget, positionMs: Long) = report("/Sessions/Playing", target, positionMs, paused = false)

    override suspend fun reportProgress(target: PlaybackTarget, positionMs: Long, paused: Boolean) =
        report("/Sessions/Playing/Progress", target, positionMs, paused)

    override suspend fun reportStopped(target: PlaybackTarget, positionMs: Long) {
        PlaybackMemos.rememberExit(target.itemId, positionMs)
        report("/Sessions/Playing/Stopped", target, positionMs, paused = false)
    }

    /** One play-state report; the server keeps the position (ticks) for the user. */
    private suspend fun report(path: String, target: PlaybackTarget, positionMs: Long, paused: Boolean) {
        withContext(ioDispatcher) {
            val body = buildJsonObject {
                put("ItemId", JsonPrimitive(target.itemId))
                put("PlaySessionId", JsonPrimitive(target.playSessionId))
                put("PositionTicks", JsonPrimitive(positionMs.coerceAtLeast(0L) * EmbyCatalog.TICKS_PER_MS))
                put("IsPaused", JsonPrimitive(paused))
                put("CanSeek", JsonPrimitive(true))
                put("PlayMethod", JsonPrimitive(if (target.isTranscode) "Transcode" else "DirectPlay"))
            }
            sessions.scoped().conn.getJson(path, method = "POST", jsonBody = body.toString())
        }
    }

    companion object {
        private const val VIDEO = "Video"
        private const val AUDIO = "Audio"
        private const val SUBTITLE = "Subtitle"

        private fun EmbyMediaStream.isOfType(kind: String) = type.equals(kind, ignoreCase = true)

        /** The menu label of a subtitle stream, by the same rule as Jellyfin's. */
        fun friendlySubtitleLabel(stream: EmbyMediaStream, index: Int): String =
            JellyfinPlaybackRepository.friendlySubtitleLabel(stream.displayTitle, stream.title, stream.language, index)

        /**
         * The format a sidecar arrives in: the extension of its `Stream.<ext>` file name when the
         * server's URL names one, else the stream's codec in its canonical name.
         */
        fun deliveredFormat(url: String, codec: String?): String {
            val name = url.substringBefore('?').substringAfterLast('/')
            val ext = name.substringAfterLast('.', "").takeIf { name.contains('.') && it.isNotBlank() }
            return JellyfinPlaybackRepository.canonicalSubtitleFormat(ext ?: codec)
        }
    }
}

/**
 * The headers a player or downloader sends with an Emby stream: the client declaration and, once
 * signed in, the token (never a URL parameter, see [EmbyConnection]).
 */
fun EmbyConnection.streamAuthHeaders(): Map<String, String> = buildMap {
    put("X-Emby-Authorization", clientDeclaration)
    token?.let { put("X-Emby-Token", it) }
}
