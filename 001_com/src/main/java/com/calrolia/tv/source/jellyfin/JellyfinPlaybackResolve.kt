package com.calrolia.tv.source.jellyfin

import com.calrolia.tv.data.AwayOrigin
import com.calrolia.tv.data.AwayQuality
import com.calrolia.tv.data.AwayStart
import com.calrolia.tv.data.BurnInSubtitleTrack
import com.calrolia.tv.data.PlaybackInfoRequests
import com.calrolia.tv.data.PlaybackTarget
import com.calrolia.tv.data.RemoteViewersHeader
import com.calrolia.tv.data.stripUrlCredentials
import com.calrolia.tv.data.SubtitleTrack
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
 * Negotiates `POST /Items/{id}/PlaybackInfo` for an item and builds the
 * [PlaybackTarget] for [JellyfinPlaybackRepository.resolve].
 */
internal suspend fun CoroutineScope.resolvePlaybackTarget(
    repository: JellyfinPlaybackRepository,
    itemId: String,
    bitrateCapBps: Long?,
    subtitleStreamIndex: Int?,
    startPositionMs: Long,
): PlaybackTarget {
    val session = repository.provider.session()
    val itemUuid = itemId.toUUID()

    // Start the Media Segments prefetch now so it runs concurrently with the
    // PlaybackInfo POST below; awaited when the target is built.
    val segmentsJob = async { loadSkipSegments(repository, itemUuid) }

    // Auth headers for the away-cap lookup and for the player.
    val authHeaders = JellyfinAuthHeaders.forSession(session.api)

    // autoLadder also needs the caller to give no explicit cap, while autoQuality depends on the
    // quality setting alone. Both are read before any await, so the origin reflects the state at
    // negotiation.
    val autoLadder = bitrateCapBps == null && repository.classifier.awayQuality == AwayQuality.AUTO
    val originKey = repository.classifier.networkKey
    val autoQuality = repository.classifier.awayQuality == AwayQuality.AUTO

    // Without an explicit cap, ask the repository for the away cap.
    val resolveStartBps = bitrateCapBps
        ?: repository.awayCapBps(session.api, itemUuid, authHeaders)

    // Re-read the device profile right before the POST.
    val deviceProfile = repository.profileAtNegotiation()

    // PlaybackInfo takes an Int bitrate; larger caps are clamped to Int.MAX_VALUE.
    val capBpsInt = resolveStartBps?.coerceAtMost(Int.MAX_VALUE.toLong())?.toInt()
    val mediaInfoApi = session.api.mediaInfoApi
    // capBpsInt is the same value for both PlaybackInfo calls. A cap of 3,000,000,000 bps is sent
    // as 2,147,483,647.
    val genericFirstAnswer = mediaInfoApi.getPostedPlaybackInfo(
        itemUuid,
        PlaybackInfoRequests.forResolve(
            session.userId,
            deviceProfile,
            capBpsInt,
        ),
    )
    var info = genericFirstAnswer.content
    // Remote viewers come from the first answer only. The burn-in re-ask replaces the PlaybackInfo
    // content but not this header value.
    val genericRemoteViewers = RemoteViewersHeader.parse(
        genericFirstAnswer.getHeader("X-Calrolia-Remote-Viewers"),
    )
    // With a selected subtitle stream, re-ask for the first source with that
    // stream so the server can burn it in.
    var burnInRequested = false
    if (subtitleStreamIndex != null) {
        // The re-ask needs a source id from the first answer. Without one, the first answer stands
        // and burnInRequested stays false.
        val requestedSourceId = info.mediaSources.firstOrNull()?.id
        if (requestedSourceId != null) {
            val burnInFirstAnswer = mediaInfoApi.getPostedPlaybackInfo(
                itemUuid,
                PlaybackInfoRequests.forResolve(
                    session.userId,
                    deviceProfile,
                    capBpsInt,
                    subtitleStreamIndex,
                    requestedSourceId,
                ),
            )
            info = burnInFirstAnswer.content
            burnInRequested = true
        }
    }

    // This runs after any re-ask, so the answer that is finally used must contain at least one
    // source.
    val source = info.mediaSources.firstOrNull()
        ?: throw UnplayableMediaException.of(UnplayableMediaException.Reason.NO_MEDIA_SOURCE)

    val streams = source.mediaStreams.orEmpty()
    // Only a source that lists streams, with audio but no video, is rejected as audio-only. An
    // empty stream list passes through.
    if (streams.isNotEmpty() &&
        streams.none { it.type == MediaStreamType.VIDEO } &&
        streams.any { it.type == MediaStreamType.AUDIO }
    ) {
        throw UnplayableMediaException.of(UnplayableMediaException.Reason.AUDIO_ONLY)
    }
    val playSessionId = info.playSessionId.orEmpty()

    // A transcode uses the server-computed transcoding URL; otherwise the
    // static progressive stream of the source is requested.
    val streamUrl = stripUrlCredentials(
        source.transcodingUrl?.let { session.api.createUrl(it) }
            ?: session.api.videosApi.getVideoStreamUrl(
                itemId = itemUuid,
                container = source.container,
                static = true,
                playSessionId = playSessionId,
                mediaSourceId = source.id,
            ),
    )

    // External sidecar subtitles, retargeted to a canonical format and made
    // absolute while the session is at hand; credentials are stripped from the URL.
    val subtitles = streams
        .filter { it.type == MediaStreamType.SUBTITLE && it.deliveryMethod == SubtitleDeliveryMethod.EXTERNAL && !it.deliveryUrl.isNullOrBlank() }
        .map { st ->
            val sidecarFormat = JellyfinPlaybackRepository.canonicalSubtitleFormat(st.codec)
            // The filter above guarantees deliveryUrl is non-blank here.
            val absolute = session.api.createUrl(st.deliveryUrl!!)
            val retargeted = JellyfinPlaybackRepository.retargetSidecarFormat(absolute, sidecarFormat)
            SubtitleTrack(
                serverIndex = st.index,
                url = stripUrlCredentials(retargeted),
                label = JellyfinPlaybackRepository.friendlySubtitleLabel(st.displayTitle, st.title, st.language, st.index),
                language = st.language,
                codec = sidecarFormat,
                isForced = st.isForced,
                isDefault = st.isDefault,
            )
        }

    // Subtitle tracks the server burns into the video.
    val burnInSubtitles = streams
        .filter { it.type == MediaStreamType.SUBTITLE && it.deliveryMethod == SubtitleDeliveryMethod.ENCODE }
        .map { st ->
            BurnInSubtitleTrack(
                serverIndex = st.index,
                label = JellyfinPlaybackRepository.friendlySubtitleLabel(st.displayTitle, st.title, st.language, st.index),
                language = st.language,
                codec = st.codec.orEmpty(),
                isForced = st.isForced,
                isDefault = st.isDefault,
            )
        }

    // A negative start position is clamped to 0.
    val startPositionMs = startPositionMs.coerceAtLeast(0)
    // runTimeTicks count 100-nanosecond ticks, so dividing by 10,000 gives milliseconds:
    // 36,000,000,000 ticks is 3,600,000 ms, one hour. A missing runtime gives a duration of 0.
    val durationMillis = (source.runTimeTicks ?: 0L) / 10_000
    // The selected stream counts as burned in only after the burn-in re-ask on
    // a transcode; otherwise the source's default subtitle stream, if it is a
    // burn-in track on a transcode.
    val serverBurnedTrack = (subtitleStreamIndex?.takeIf {
        // The requested index counts only if the burn-in re-ask happened, the source is a
        // transcode, and the index is among the ENCODE tracks. Otherwise this falls back to the
        // default subtitle stream under the same transcode and ENCODE rule, and then to null.
        burnInRequested && source.transcodingUrl != null &&
            burnInSubtitles.any { candidate -> candidate.serverIndex == it }
    } ?: source.defaultSubtitleStreamIndex?.takeIf {
        source.transcodingUrl != null &&
            burnInSubtitles.any { candidate -> candidate.serverIndex == it }
    })

    // The segment prefetch is awaited only here, after both PlaybackInfo calls, so it overlaps the
    // whole negotiation.
    return PlaybackTarget(
        itemId = itemId,
        streamUrl = streamUrl,
        playSessionId = playSessionId,
        isTranscode = source.transcodingUrl != null,
        startPositionMs = startPositionMs,
        runtimeMs = durationMillis,
        subtitles = subtitles,
        burnInSubtitles = burnInSubtitles,
        burnedInSubtitleIndex = serverBurnedTrack,
        skipSegments = segmentsJob.await(),
        authHeaders = authHeaders,
        // Audio tracks sorted by the server's stream index.
        audioTracks = streams
            .filter { it.type == MediaStreamType.AUDIO }
            .sortedBy { it.index }
            .map { AudioStreamTrack(it.index, it.language, it.title, it.channels, it.isDefault, it.codec) },
        capBps = capBpsInt?.toLong(),
        remoteViewers = genericRemoteViewers,
        loweredAtStart = AwayStart.loweredByLink(
            autoChose = autoLadder,
            capBps = capBpsInt?.toLong(),
            sourceBitrateBps = source.bitrate?.toLong(),
            directPlay = source.transcodingUrl == null,
        ),
        // The source bitrate, only when positive.
        sourceBitrateBps = source.bitrate?.toLong()?.takeIf { it > 0 },
        // An origin is recorded only when a cap was negotiated.
        awayOrigin = capBpsInt?.let {
            // An origin is recorded only when a cap was negotiated. It uses the network key and
            // quality read before the POST.
            AwayOrigin(originKey, autoQuality)
        },
    )
}
