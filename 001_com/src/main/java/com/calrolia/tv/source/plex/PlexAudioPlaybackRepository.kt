package com.calrolia.tv.source.plex

import com.calrolia.tv.data.AudioPlaybackRepository
import com.calrolia.tv.data.PlaybackTarget
import com.calrolia.tv.data.ioDispatcher
import com.calrolia.tv.model.UnplayableMediaException
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.withContext

/**
 * The Plex [AudioPlaybackRepository]: how the music UI asks the source for a
 * playable music stream. Tracks in a container the client profile marks as
 * native stream straight from the signed part URL; everything else goes through
 * Plex's DEDICATED music transcoder (`/music/:/transcode/universal/start.mp3`,
 * forced MP3), after the music decision call for the same session.
 *
 * Track → part lookup uses the shared [PlexTrackIndex] with a
 * `/library/metadata/{id}` fallback on a miss.
 */
class PlexAudioPlaybackRepository(
    private val sessions: PlexMediaSessionProvider,
    private val profile: PlexClientProfile,
    private val tracks: PlexTrackIndex,
) : AudioPlaybackRepository {

    /** Containers played straight from the signed part URL, lowercased;
     *  everything else takes the conversion path. */
    private val nativeContainers: Set<String> =
        profile.audioContainers.mapTo(mutableSetOf()) { it.lowercase(Locale.ROOT) }

    /**
     * A runtimeMs of zero or less means the caller doesn't know it. For example, runtimeMs 0 with
     * a part durationMs of 215000 gives a runtime of 215000.
     */
    override suspend fun stream(itemId: String, runtimeMs: Long, startPositionMs: Long): PlaybackTarget =
        withContext(ioDispatcher) {
            // fetchTrack and converted call the connection from plain, non-suspending functions,
            // which is why the whole body runs on ioDispatcher.
            val conn = sessions.connection()

            // A Plex "folder" is a container, never a playable track.
            if (PlexFolderIds.isFolderId(itemId)) {
                // This check runs before the index lookup, so a folder id never triggers a
                // metadata fetch.
                throw UnplayableMediaException.of(UnplayableMediaException.Reason.NO_MEDIA_SOURCE)
            }

            // The index is tried first; on a miss, fetchTrack fills it for next time.
            var track = tracks.get(conn, itemId)
            if (track == null) {
                track = fetchTrack(conn, itemId)
                if (track == null) {
                    throw UnplayableMediaException.of(UnplayableMediaException.Reason.NO_MEDIA_SOURCE)
                }
            }
            val part = track
            // A new id is made on every call. The decision call and the start URL must carry this
            // same id.
            val playSessionId = UUID.randomUUID().toString()
            // Prefer the caller's runtime; fall back to the part's own length.
            val runtime = if (runtimeMs > 0) runtimeMs else part.durationMs

            // A null container always takes the conversion path. The match ignores case, so "FLAC"
            // matches "flac".
            val container = part.container?.lowercase(Locale.ROOT)
            if (container != null && container in nativeContainers) {
                PlaybackTarget(
                    itemId = itemId,
                    streamUrl = conn.tokenizeForExternalPlayer(conn.url(part.partKey)),
                    playSessionId = playSessionId,
                    isTranscode = false,
                    startPositionMs = startPositionMs,
                    runtimeMs = runtime,
                )
            } else {
                converted(conn, itemId, playSessionId, startPositionMs, runtime)
            }
        }

    /** Index-miss fallback: resolve a single track's part from
     *  `/library/metadata/{id}`. Null when the item has no playable part. Also
     *  seeds the shared index so the next play of this track skips the lookup. */
    private fun fetchTrack(conn: PlexConnection, id: String): PlexTrackIndex.Track? {
        // Only the first metadata item, its first media and that media's first part are
        // considered.
        val item = conn.getContainer("/library/metadata/$id").metadata.firstOrNull() ?: return null
        val part = item.media.firstOrNull()?.part?.firstOrNull()
        val partKey = part?.key?.takeIf { it.isNotBlank() } ?: return null
        // The media-level container wins over the part's own.
        val container = item.media.firstOrNull()?.container ?: part.container
        // The duration is taken from the part, then the media, then the item, and is 0 if none has
        // one. Paired with a runtimeMs of zero or less, that yields a runtime of 0.
        val duration = part.duration ?: item.media.firstOrNull()?.duration ?: item.duration ?: 0L
        return PlexTrackIndex.Track(partKey, container, duration).also {
            // Only successful lookups are remembered, so an id with no playable part is fetched
            // again on every call.
            tracks.remember(conn, id, it)
        }
    }

    /**
     * The MP3 conversion: call the music-specific decision endpoint, then stream
     * MP3 from Plex's dedicated music endpoint (`/music/:/transcode/universal/start.mp3`)
     * keyed by the SAME session id. A failed decision call or a decision
     * error-code (≥ 2000) surfaces as unplayable rather than as a stream.
     */
    private fun converted(
        conn: PlexConnection,
        itemId: String,
        playSessionId: String,
        positionMs: Long,
        runtimeMs: Long,
    ): PlaybackTarget {
        val common = conversionParams(itemId, playSessionId)

        val decision = conn.call(
            path = MUSIC_DECISION_PATH,
            params = common,
            extraHeaders = listOf("X-Plex-Session-Identifier" to playSessionId),
        )
        // A non-OK HTTP status counts as unplayable. An OK response without a MediaContainer
        // throws PlexServerException instead.
        if (!decision.ok) {
            println("calrolia plex: music decision for '$itemId' -> HTTP ${decision.status}")
            throw UnplayableMediaException.of(UnplayableMediaException.Reason.NO_MEDIA_SOURCE)
        }
        val mc = conn.decode(decision.body).mediaContainer
            ?: throw PlexServerException(decision.status, "Plex music decision carried no MediaContainer")
        val code = mc.decisionCode
        // A missing code counts as success. For example, 1999 passes and 2000 is refused.
        if (code != null && code >= DECISION_ERROR_CODE_FLOOR) {
            throw UnplayableMediaException.of(UnplayableMediaException.Reason.NO_MEDIA_SOURCE)
        }

        // The start URL carries the conversion params plus this session's external-player params.
        val startParams = common + conn.externalPlayerParams(playSessionId)
        // The start URL repeats the decision's params, including the session id, so the stream
        // stays tied to the decision just made.
        return PlaybackTarget(
            itemId = itemId,
            streamUrl = conn.tokenizeForExternalPlayer(conn.url(MUSIC_START_PATH, startParams)),
            playSessionId = playSessionId,
            isTranscode = true,
            startPositionMs = positionMs,
            runtimeMs = runtimeMs,
        )
    }

    /** The parameter set shared by the decision call and the start URL. */
    private fun conversionParams(itemId: String, playSessionId: String): List<Pair<String, String>> = listOf(
        "path" to "/library/metadata/$itemId",
        "mediaIndex" to "0",
        "partIndex" to "0",
        "protocol" to "http",
        "directPlay" to "0",
        "directStream" to "1",
        "directStreamAudio" to "1",
        "hasMDE" to "0",
        "location" to "lan",
        "mediaBufferSize" to "102400",
        "autoAdjustQuality" to "0",
        "session" to playSessionId,
    )

    private companion object {
        /** The music-scoped transcode decision endpoint, called once per conversion. */
        const val MUSIC_DECISION_PATH = "/music/:/transcode/universal/decision"

        /** The dedicated music transcode stream, forced to MP3 by the `.mp3` suffix. */
        const val MUSIC_START_PATH = "/music/:/transcode/universal/start.mp3"

        /** Decision codes at or above this mean the server did not convert. */
        private const val DECISION_ERROR_CODE_FLOOR = 2000
    }
}
