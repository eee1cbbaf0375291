package com.calrolia.tv.source.plex

import com.calrolia.tv.data.PlaybackMemos
import com.calrolia.tv.data.PlaybackRepository
import com.calrolia.tv.data.PlaybackTarget
import com.calrolia.tv.data.UserDataMemos
import com.calrolia.tv.data.ioDispatcher
import com.calrolia.tv.model.UnplayableMediaException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.withContext

/**
 * Plex's [PlaybackRepository]: playback decision, stream link, transcode stop
 * and the timeline reports.
 *
 * The universal decision endpoint picks direct play vs transcode; the part's
 * `decision` then drives the stream URL and the subtitle split.
 *
 * Burned-in subtitles need the wanted stream selected on the part before the
 * decision call ([PlexSubtitles.select]). The previous selection is kept as an
 * [OwedRestore] in [owedRestores] and put back after the decision, or at the
 * latest in [reportStopped].
 */
public class PlexPlaybackRepository(
    private val sessions: PlexMediaSessionProvider,
    private val profile: PlexClientProfile,
) : PlaybackRepository {

    /** Lower-cased subtitle formats the profile can load as a sidecar. */
    private val sidecarFormats: Set<String> =
        profile.sidecarSubtitleFormats
            .mapTo(mutableSetOf()) { it.lowercase() }

    /** playSessionId → the subtitle-stream state the part had before it was
     *  selected for burn-in. ConcurrentHashMap because resolve and
     *  reportStopped may run on different threads. */
    private val owedRestores = ConcurrentHashMap<String, OwedRestore>()

    override suspend fun resolve(
        itemId: String,
        startPositionMs: Long,
        bitrateCapBps: Long?,
        subtitleStreamIndex: Int?,
    ): PlaybackTarget = withContext(ioDispatcher) {
        val conn = sessions.connection()
        // This is a fresh id per resolve. It keys owedRestores and is sent as the session in
        // decision, start, timeline and stop.
        val playSessionId = UUID.randomUUID().toString()

        // Best-effort: a failed subtitle read must not abort playback.
        val state = runCatching { PlexSubtitles.read(conn, itemId) }
            .getOrDefault(PlexSubtitles.State.NONE)

        // Select the burn-in stream before the decision call so the decision
        // already sees it; remember the previous selection to restore later.
        val armedBurnStreamId = subtitleStreamIndex
            ?.let { selected -> state.streams.firstOrNull { it.id?.toIntOrNull() == selected }?.id }
            ?.takeIf { state.partId != null }
        var owedKey: String? = null
        if (armedBurnStreamId != null) {
            // This cannot fail, because armedBurnStreamId is null whenever state.partId is null.
            val partId = checkNotNull(state.partId)
            // The hold is recorded before select is called. If select returns false, the next
            // lines drop it again, so owedKey, and with it burnRequested, is non-null only when
            // the burn-in stream was actually selected.
            owedRestores[playSessionId] =
                OwedRestore(partId = partId, previousStreamId = state.selectedId)
            owedKey = playSessionId
            if (!PlexSubtitles.select(conn, partId, armedBurnStreamId)) {
                owedRestores.remove(playSessionId)
                owedKey = null
            }
        }
        val burnRequested = owedKey != null

        val target = try {
            resolveNegotiated(
                conn = conn,
                itemId = itemId,
                startPositionMs = startPositionMs,
                bitrateCapBps = bitrateCapBps,
                playSessionId = playSessionId,
                state = state,
                burnRequested = burnRequested,
            )
        } catch (t: Throwable) {
            // Nothing will end this session, so settle the hold here.
            owedKey?.let { key ->
                owedRestores[key]?.let { owed ->
                    runCatching { PlexSubtitles.restore(conn, owed.partId, owed.previousStreamId) }
                }
                // On failure the hold is removed whatever the restore returned. No target reaches
                // the caller, so reportStopped will never come for this playSessionId.
                owedRestores.remove(key)
            }
            throw t
        }
        // A restore that didn't take keeps its hold for reportStopped.
        owedKey?.let { key ->
            val restored = owedRestores[key]?.let { owed ->
                runCatching {
                    PlexSubtitles.restore(conn, owed.partId, owed.previousStreamId)
                }.getOrDefault(false)
            } ?: false
            // The hold is dropped only when the restore reports success. A false result or an
            // exception leaves it in owedRestores, and settleOwedRestore retries it when the
            // session stops.
            if (restored) owedRestores.remove(key)
        }
        target
    }

    /** Runs the playback decision and builds the stream link from its answer. */
    private fun resolveNegotiated(
        conn: PlexConnection,
        itemId: String,
        startPositionMs: Long,
        bitrateCapBps: Long?,
        playSessionId: String,
        state: PlexSubtitles.State,
        burnRequested: Boolean,
    ): PlaybackTarget {
        val params = decisionParams(
            itemId = itemId,
            startPositionMs = startPositionMs,
            bitrateCapBps = bitrateCapBps,
            playSessionId = playSessionId,
            burnRequested = burnRequested,
        )
        val decision = conn.call(
            DECISION_PATH,
            params,
            extraHeaders = listOf(
                "X-Plex-Client-Profile-Extra" to profile.clientProfileExtra(),
                "X-Plex-Session-Identifier" to playSessionId,
            ),
        )
        if (!decision.ok) {
            println("calrolia plex: decision for '$itemId' -> HTTP ${decision.status}")
            // 400 and 404 mean the item can't be played; anything else is a
            // server failure.
            if (decision.status != 400 && decision.status != 404) {
                throw PlexServerException(
                    decision.status,
                    "Plex playback decision -> HTTP ${decision.status}",
                )
            }
            // Only 400 and 404 reach this line.
            throw UnplayableMediaException.of(UnplayableMediaException.Reason.NO_MEDIA_SOURCE)
        }
        val mc = conn.decode(decision.body).mediaContainer
            ?: throw PlexServerException(decision.status, "Plex playback decision carried no MediaContainer")

        // A decision code of 2000 or more means the server refused to play it.
        mc.decisionCode?.let { code ->
            if (code >= 2000) throw UnplayableMediaException.of(UnplayableMediaException.Reason.NO_MEDIA_SOURCE)
        }

        val meta = mc.metadata.firstOrNull()
        // Music tracks are rejected before the part is looked at.
        if (meta?.type?.lowercase() == "track") {
            throw UnplayableMediaException.of(UnplayableMediaException.Reason.AUDIO_ONLY)
        }
        val media = meta?.media?.firstOrNull()
        val part = media?.part?.firstOrNull()
            ?: throw UnplayableMediaException.of(UnplayableMediaException.Reason.NO_MEDIA_SOURCE)

        // A part with audio but no video stream is audio-only.
        val streams = part.stream
        // With no streams listed, the audio-only check is skipped and playback continues.
        if (streams.isNotEmpty()) {
            val hasVideo = streams.any { it.streamType == STREAM_VIDEO }
            val hasAudio = streams.any { it.streamType == STREAM_AUDIO }
            if (!hasVideo && hasAudio) throw UnplayableMediaException.of(UnplayableMediaException.Reason.AUDIO_ONLY)
        }

        // Any decision other than directplay is served as an HLS transcode; a
        // missing decision is treated as direct play.
        val isTranscode = when (part.decision?.lowercase()) {
            "directplay", null -> false
            else -> true
        }

        // Transcode: universal start.m3u8 built from the decision params plus
        // the external-player params. Direct play: the part's own file key.
        val streamUrl = if (isTranscode) {
            conn.tokenizeForExternalPlayer(
                conn.url(START_PATH, params + conn.externalPlayerParams(playSessionId))
            )
        } else {
            val key = part.key
                ?: throw UnplayableMediaException.of(UnplayableMediaException.Reason.NO_MEDIA_SOURCE)
            conn.tokenizeForExternalPlayer(conn.url(key))
        }

        verifyBytes(conn, streamUrl, isTranscode)

        // The subtitle split uses the streams read before the decision. Burn-in warnings use the
        // streams from the decision's part.
        val (sidecars, embedded) = PlexSubtitles.split(state.streams, isTranscode, sidecarFormats) { stream ->
            conn.tokenizeForExternalPlayer(conn.url(stream.key ?: ""))
        }
        val burnInWarnings = PlexSubtitles.burnedIn(streams, isTranscode)

        val startMs = startPositionMs.coerceAtLeast(0L)
        // The runtime falls back from part to media to metadata, and is 0 when none is known.
        val runtimeMs = part.duration ?: media?.duration ?: meta?.duration ?: 0L
        return PlaybackTarget(
            itemId,
            streamUrl,
            playSessionId,
            isTranscode,
            startMs,
            runtimeMs,
            sidecars,
            embedded,
            burnInWarnings,
            emptyList(),
        )
    }

    /** Confirm the stream URL actually delivers bytes before we hand it to
     *  the player. HLS must start with a playlist head; direct play gets a
     *  1-byte probe. A 404 is reported as [UnplayableMediaException.Reason.MEDIA_MISSING]. */
    private fun verifyBytes(conn: PlexConnection, streamUrl: String, isTranscode: Boolean) {
        // A transport failure, as opposed to an HTTP status, is reported as a PlexServerException
        // with status 0.
        val r = runCatching {
            if (isTranscode) {
                // The range is inclusive, so up to 8192 bytes are requested.
                conn.probeBytes(
                    streamUrl,
                    0..PLAYLIST_PROBE_BYTES,
                    HLS_ACCEPT,
                )
            } else {
                conn.probeBytes(streamUrl, 0..0)
            }
        }.getOrElse { throw PlexServerException(0, "Could not reach the stream: ${it::class.simpleName}") }
        if (!r.ok) {
            if (r.status == 404) {
                throw UnplayableMediaException.of(UnplayableMediaException.Reason.MEDIA_MISSING)
            }
            throw PlexServerException(r.status, "Plex stream probe -> HTTP ${r.status}")
        }
        if (isTranscode) {
            // A 2xx with an empty or non-playlist body would hand the player a dead link.
            val head = r.bytes?.decodeToString()?.trimStart().orEmpty()
            if (!head.startsWith("#EXTM3U")) {
                throw PlexServerException(r.status, "Plex returned a transcode URL that is not an HLS playlist")
            }
        }
    }

    /** The universal decision/start params — one list drives both routes. */
    private fun decisionParams(
        itemId: String,
        startPositionMs: Long,
        bitrateCapBps: Long?,
        playSessionId: String,
        burnRequested: Boolean,
    ): List<Pair<String, String>> {
        // Caps are given in bps and sent in kbps. For example, 8_000_000 becomes 8000, and 500
        // becomes 0, which is raised to 1. A null, zero or negative cap means no cap.
        val capKbps = bitrateCapBps
            ?.takeIf { it > 0L }
            ?.let { (it / 1_000L).coerceAtLeast(1L) }
        // Direct play only without a bitrate cap and without burn-in.
        val direct = capKbps == null && !burnRequested
        return buildList {
            add("path" to "/library/metadata/$itemId")
            add("mediaIndex" to "0")
            add("partIndex" to "0")
            add("protocol" to "hls")
            add("directPlay" to if (direct) "1" else "0")
            add("directStream" to "1")
            add("directStreamAudio" to "1")
            add("hasMDE" to if (direct) "1" else "0")
            add("location" to "lan")
            // Plex expects the offset in seconds.
            add("offset" to "${startPositionMs.coerceAtLeast(0L) / 1000}")
            add("mediaBufferSize" to "102400")
            add("autoAdjustQuality" to "0")
            // burn takes precedence. Sidecar subtitles are requested only on the direct-play
            // route, and a transcode without burn-in asks for none.
            add("subtitles" to if (burnRequested) "burn" else if (direct) "sidecar" else "none")
            add("audioBoost" to "100")
            // The same id identifies the session for decision, start, timeline and stop.
            add("session" to playSessionId)
            if (capKbps != null) {
                add("videoBitrate" to "$capKbps")
                add("peakBitrate" to "$capKbps")
            }
        }
    }

    override suspend fun reportStart(target: PlaybackTarget, positionMs: Long) =
        timeline(target, positionMs, state = "playing")

    override suspend fun reportProgress(target: PlaybackTarget, positionMs: Long, paused: Boolean) =
        timeline(target, positionMs, state = if (paused) "paused" else "playing")

    override suspend fun reportStopped(target: PlaybackTarget, positionMs: Long) {
        // The exit position is remembered before any network call, so it is kept even if every
        // request fails.
        PlaybackMemos.rememberExit(target.itemId, positionMs)
        // Past 90% counts as watched. Items shorter than five minutes and exits
        // before 5% keep no resume point.
        val complete =
            target.runtimeMs > 0 && positionMs >= target.runtimeMs * 90 / 100
        if (complete) {
            UserDataMemos.remember(target.itemId, 0L, true)
        } else if (
            target.runtimeMs in 1L until 300_000L ||
            target.runtimeMs > 0 && positionMs < target.runtimeMs * 5 / 100
        ) {
            UserDataMemos.remember(target.itemId, 0L)
        } else {
            UserDataMemos.remember(target.itemId, positionMs)
        }
        // Each step has its own runCatching, so a failed stopped-timeline doesn't skip the
        // transcode stop, and neither skips the subtitle restore.
        withContext(ioDispatcher) {
            runCatching { timelineBlocking(target, positionMs, state = "stopped") }
            // End the transcode session so Plex stops the encoder.
            runCatching {
                sessions.connection().call(
                    STOP_PATH,
                    listOf(
                        "session" to target.playSessionId,
                    ),
                    accept = "*/*",
                    extraHeaders = listOf("X-Plex-Session-Identifier" to target.playSessionId),
                )
            }
            runCatching { settleOwedRestore(target.playSessionId) }
        }
    }

    /** Put back a held subtitle-stream selection at the end of the session. */
    private suspend fun settleOwedRestore(playSessionId: String) {
        // Removing before restoring means each session is restored at most once, even if resolve
        // and reportStopped race on the same key.
        val owed = owedRestores.remove(playSessionId) ?: return
        PlexSubtitles.restore(sessions.connection(), owed.partId, owed.previousStreamId)
    }

    /** Sends a timeline update on the IO dispatcher. */
    private suspend fun timeline(target: PlaybackTarget, positionMs: Long, state: String) {
        withContext(ioDispatcher) {
            timelineBlocking(target, positionMs, state)
        }
    }

    /** POST a timeline update for the current play. */
    private suspend fun timelineBlocking(target: PlaybackTarget, positionMs: Long, state: String) {
        val conn = sessions.connection()
        val r = conn.call(
            TIMELINE_PATH,
            listOf(
                "ratingKey" to target.itemId,
                "key" to "/library/metadata/${target.itemId}",
                "identifier" to LIBRARY_IDENTIFIER,
                "state" to state,
                "time" to positionMs.coerceAtLeast(0L).toString(),
                "duration" to target.runtimeMs.coerceAtLeast(0L).toString(),
            ),
            method = "POST",
            extraHeaders = listOf(
                "X-Plex-Session-Identifier" to target.playSessionId,
            ),
        )
        // reportStart and reportProgress surface this exception. In reportStopped it is swallowed.
        if (!r.ok) {
            throw PlexServerException(r.status, "Plex timeline($state) -> HTTP ${r.status}")
        }
    }

    /**
     * A subtitle-stream selection that was changed for burn-in, with the part
     * it belongs to and the stream that was selected before.
     */
    private data class OwedRestore(
        val partId: String,
        val previousStreamId: String?,
    )

    private companion object {
        /** Plex's universal playback decision route. */
        const val DECISION_PATH = "/video/:/transcode/universal/decision"

        /** Plex's universal HLS playlist start route. */
        const val START_PATH = "/video/:/transcode/universal/start.m3u8"

        /** Plex's transcode stop route. */
        const val STOP_PATH = "/video/:/transcode/universal/stop"

        /** Plex's playback timeline route. */
        const val TIMELINE_PATH = "/:/timeline"

        /** Plex's library identifier sent with timeline updates. */
        const val LIBRARY_IDENTIFIER = "com.plexapp.plugins.library"

        /** `Accept` value for the HLS playlist probe. */
        const val HLS_ACCEPT = "application/vnd.apple.mpegurl"

        /** Sample enough of a playlist to prove it starts with the M3U head. */
        const val PLAYLIST_PROBE_BYTES = 8191

        /** Plex StreamType for a video stream. */
        const val STREAM_VIDEO = 1

        /** Plex StreamType for an audio stream. */
        const val STREAM_AUDIO = 2
    }
}
