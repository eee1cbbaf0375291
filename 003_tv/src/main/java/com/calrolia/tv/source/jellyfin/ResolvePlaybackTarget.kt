/*
 * Turns a Jellyfin item ID into a PlaybackTarget for the player. It starts loading the item's
 * segments in the caller's scope, then sends one or two playback-info requests and builds
 * everything else from the first media source in the last response: the stream URL, the sidecar
 * subtitles, the burn-in subtitle choices and the audio tracks. A missing media source, or a
 * source whose streams include audio but no video, ends the call with an UnplayableMediaException.
 * The segments are awaited only when the result is built, so that load runs alongside the network
 * requests.
 */
package com.calrolia.tv.source.jellyfin

import com.calrolia.tv.data.BurnInSubtitleTrack
import com.calrolia.tv.data.PlaybackTarget
import com.calrolia.tv.data.SubtitleTrack
import com.calrolia.tv.data.stripUrlCredentials
import com.calrolia.tv.model.UnplayableMediaException
import com.calrolia.tv.player.AudioStreamTrack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import org.jellyfin.sdk.api.client.extensions.mediaInfoApi
import org.jellyfin.sdk.api.client.extensions.videosApi
import org.jellyfin.sdk.model.api.MediaStreamType
import org.jellyfin.sdk.model.api.SubtitleDeliveryMethod
import org.jellyfin.sdk.model.serializer.toUUID

/**
 * Resolves the [PlaybackTarget] for [itemId]: requests `/Items/{id}/PlaybackInfo`, builds the
 * stream URL and collects the subtitle, burn-in subtitle and audio tracks of the first media source.
 */
internal suspend fun CoroutineScope.resolvePlaybackTarget(
    repository: JellyfinPlaybackRepository,
    itemId: String,
    bitrateCapBps: Long?,
    subtitleStreamIndex: Int?,
    startPositionMs: Long,
): PlaybackTarget {
    val session = repository.provider.session()
    val uuid = itemId.toUUID()

    // This is started before any playback-info request so it runs while they are in flight. It is
    // awaited only in the final PlaybackTarget construction.
    val segments = async { repository.loadSegments(uuid) }
    // An explicit cap takes precedence, and the classifier is asked only when none is given. If
    // the classifier also returns null, cap stays null, and both requests are sent with a null
    // capBps.
    val cap = (bitrateCapBps ?: repository.classifier.capBps())?.toInt()

    val mediaInfoApi = session.api.mediaInfoApi

    val firstRequest = PlaybackInfoRequests.forResolve(
        userId = session.userId,
        profile = repository.deviceProfile,
        capBps = cap,
    )
    // This is a var because a subtitle choice replaces it with the second response, and everything
    // after that reads only the replacement.
    var info = mediaInfoApi.getPostedPlaybackInfo(
        itemId = uuid,
        data = firstRequest,
    ).content

    // When a subtitle was chosen, request playback info again for the first media source with
    // that subtitle stream so the server burns it into the video.
    var burnForced = false
    if (subtitleStreamIndex != null) {
        // If the first response has no media source, no second request is sent and burnForced
        // stays false. The null-source check below then throws NO_MEDIA_SOURCE.
        val firstSourceId = info.mediaSources.firstOrNull()?.id
        if (firstSourceId != null) {
            val secondRequest = PlaybackInfoRequests.forResolve(
                userId = session.userId,
                profile = repository.deviceProfile,
                capBps = cap,
                subtitleStreamIndex = subtitleStreamIndex,
                mediaSourceId = firstSourceId,
            )
            info = mediaInfoApi.getPostedPlaybackInfo(
                itemId = uuid,
                data = secondRequest,
            ).content
            // This records that the current response was requested with the chosen subtitle.
            // selectedBurnIn trusts the requested index only when this is true.
            burnForced = true
        }
    }

    val source = info.mediaSources.firstOrNull()
        ?: throw UnplayableMediaException.of(UnplayableMediaException.Reason.NO_MEDIA_SOURCE)
    val serverStreams = source.mediaStreams.orEmpty()
    // An empty stream list passes this check. For example, streams of [AUDIO, SUBTITLE] throw
    // AUDIO_ONLY, while [VIDEO, AUDIO] and [] go on to URL building.
    if (serverStreams.isNotEmpty() && serverStreams.none { it.type == MediaStreamType.VIDEO } &&
        serverStreams.any { it.type == MediaStreamType.AUDIO }
    ) {
        throw UnplayableMediaException.of(UnplayableMediaException.Reason.AUDIO_ONLY)
    }
    // A missing session ID becomes an empty string. The same value is used in the static stream
    // URL and stored in the target.
    val playSessionId = info.playSessionId.orEmpty()
    val authHeaders = JellyfinAuthHeaders.forSession(session.api)

    // Prefer the server's transcoding URL; without one, fall back to the static stream URL of
    // the media source.
    val rawUrl: String = source.transcodingUrl?.let { session.api.createUrl(it) }
        ?: session.api.videosApi.getVideoStreamUrl(
            itemId = uuid,
            container = source.container,
            static = true,
            mediaSourceId = source.id,
            playSessionId = playSessionId,
        )
    // The target carries this stripped URL rather than rawUrl. Authentication travels separately
    // in authHeaders.
    val streamUrl = rawUrl.stripUrlCredentials()

    val mediaStreams = source.mediaStreams.orEmpty()
    // The blank-URL filter is what makes the later deliveryUrl!! non-null. The canonical format
    // computed from the codec is passed to retargetSidecarFormat and also stored as the track's
    // format, so the two are built from one value.
    val tracks = mediaStreams
        .filter { it.type == MediaStreamType.SUBTITLE }
        .filter { it.deliveryMethod == SubtitleDeliveryMethod.EXTERNAL && !it.deliveryUrl.isNullOrBlank() }
        .map { st ->
            val canonical = JellyfinPlaybackRepository.canonicalSubtitleFormat(st.codec)
            val absolute = JellyfinPlaybackRepository.retargetSidecarFormat(
                session.api.createUrl(st.deliveryUrl!!),
                canonical,
            )
            SubtitleTrack(
                serverIndex = st.index,
                deliveryUrl = absolute.stripUrlCredentials(),
                title = JellyfinPlaybackRepository.friendlySubtitleLabel(
                    displayTitle = st.displayTitle,
                    streamTitle = st.title,
                    language = st.language,
                    serverIndex = st.index,
                ),
                language = st.language,
                format = canonical,
                isForced = st.isForced,
                isDefault = st.isDefault,
            )
        }
    // Subtitles the server can only deliver burned into the video (ENCODE delivery); offered
    // as burn-in choices.
    val burnIn = mediaStreams
        .filter { it.type == MediaStreamType.SUBTITLE }
        .filter { it.deliveryMethod == SubtitleDeliveryMethod.ENCODE }
        .map { st ->
            BurnInSubtitleTrack(
                serverIndex = st.index,
                title = JellyfinPlaybackRepository.friendlySubtitleLabel(
                    displayTitle = st.displayTitle,
                    streamTitle = st.title,
                    language = st.language,
                    serverIndex = st.index,
                ),
                language = st.language,
                codec = st.codec.orEmpty(),
                isForced = st.isForced,
                isDefault = st.isDefault,
            )
        }

    // The burn-in track the server is burning in: the requested one when it was forced while
    // transcoding, otherwise the server's default subtitle when that is a burn-in track.
    val selectedBurnIn: Int? = subtitleStreamIndex?.let { idx ->
        if (burnForced && source.transcodingUrl != null &&
            burnIn.any { it.serverIndex == idx }
        ) idx else null
    } ?: source.defaultSubtitleStreamIndex?.let { defaultIdx ->
        if (source.transcodingUrl != null &&
            burnIn.any { it.serverIndex == defaultIdx }
        ) defaultIdx else null
    }

    // Run time is in 100-nanosecond ticks, so dividing by 10,000 gives milliseconds. For example,
    // 36,000,000,000 ticks becomes 3,600,000 ms, which is one hour. A missing run time yields 0,
    // and a negative start position is clamped to 0. Audio tracks are sorted by server index,
    // while both subtitle lists keep the server's order. For selectedBurnIn, a requested index 3
    // is kept only if it was forced, the source is transcoding and 3 is a burn-in track. Otherwise
    // the source's default subtitle is tested under the same transcoding and burn-in conditions.
    return PlaybackTarget(
        durationMs = (source.runTimeTicks ?: 0L) / 10_000L,
        segments = segments.await(),
        itemId = itemId,
        streamUrl = streamUrl,
        playSessionId = playSessionId,
        isTranscoding = source.transcodingUrl != null,
        startPositionMs = startPositionMs.coerceAtLeast(0L),
        subtitleTracks = tracks,
        burnInSubtitleTracks = burnIn,
        selectedBurnInSubtitleServerIndex = selectedBurnIn,
        authHeaders = authHeaders,
        audioTracks = mediaStreams
            .filter { it.type == MediaStreamType.AUDIO }
            .sortedBy { it.index }
            .map { st ->
                AudioStreamTrack(
                    serverIndex = st.index,
                    language = st.language,
                    title = st.title,
                    channels = st.channels,
                    isDefault = st.isDefault,
                    codec = st.codec,
                )
            },
    )
}
