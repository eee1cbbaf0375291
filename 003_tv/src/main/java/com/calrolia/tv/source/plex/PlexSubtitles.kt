package com.calrolia.tv.source.plex

import com.calrolia.tv.data.BurnInSubtitleTrack
import com.calrolia.tv.data.SubtitleTrack
import java.util.Locale

/**
 * Plex subtitle authority. Plex's stored subtitle selection is the decision, so the
 * choice is expressed as a Part field write ([select]) rather than a URL param, and
 * the track list is read back from the same metadata ([read]).
 */
object PlexSubtitles {
    /** Plex `stream.streamType` for a subtitle stream. */
    const val STREAM_SUBTITLE: Int = 3

    /** subtitleStreamID value that means "no subtitles". */
    const val NO_SELECTION: String = "0"

    private const val PART_PATH: String = "/library/parts"

    private const val METADATA_PATH: String = "/library/metadata"

    /** A read of the selectable subtitle streams + the currently-selected one. */
    data class State(
        val partId: String?,
        val streams: List<PlexStream>,
        val selectedId: String?,
    ) {
        companion object {
            val NONE: State = State(partId = null, streams = emptyList(), selectedId = null)
        }
    }

    /** Fetch the Part id + subtitle streams + selection for [itemId]. */
    fun read(conn: PlexConnection, itemId: String): State {
        // Only the first metadata entry is used. An empty container yields NONE rather than an
        // error.
        val md = conn.getContainer("$METADATA_PATH/$itemId").metadata.firstOrNull()
            ?: return State.NONE
        // Only the first Media's first Part is read, so subtitle streams on any later part are
        // never listed or selected.
        val part = md.media?.firstOrNull()?.part?.firstOrNull() ?: return State.NONE
        val streams = part.stream.filter { it.streamType == STREAM_SUBTITLE }
        // Null when no subtitle stream is flagged selected, which is the same result as the "no
        // subtitles" state.
        val selectedId = streams.firstOrNull { it.selected == true }?.id
        return State(part.id, streams, selectedId)
    }

    /**
     * Select subtitle [streamId] on [partId] as the Plex-side authority ([streamId]
     * "0" clears). Returns false when the part write was rejected.
     */
    fun select(conn: PlexConnection, partId: String, streamId: String): Boolean =
        conn.call("$PART_PATH/$partId", listOf("subtitleStreamID" to streamId), "PUT", "*/*").ok

    /** Restore [previousId] (null → none) on [partId]: always a single part write. */
    fun restore(conn: PlexConnection, partId: String, previousId: String?): Boolean =
        select(conn, partId, previousId ?: NO_SELECTION)

    /**
     * Split Plex's subtitle streams into sidecar-deliverable [SubtitleTrack]s and
     * burn-in-only labels. A stream is sidecar-deliverable only when not [transcoding],
     * external, and in [sidecarFormats]; everything else goes to the burn-in list.
     * Streams without a numeric id are skipped.
     */
    fun split(
        streams: List<PlexStream>,
        transcoding: Boolean,
        sidecarFormats: Set<String>,
        sidecarUrl: (PlexStream) -> String,
    ): Pair<List<SubtitleTrack>, List<BurnInSubtitleTrack>> {
        val tracks = ArrayList<SubtitleTrack>()
        val burnIn = ArrayList<BurnInSubtitleTrack>()
        for (s in streams) {
            // A missing or non-numeric id drops the stream from both lists, since both track types
            // need an Int index.
            val streamId = s.id?.toIntOrNull() ?: continue
            // Transcoding forces every stream, external ones included, into the burn-in list.
            val deliverable = !transcoding && isExternal(s) && deliveredFormat(s) in sidecarFormats
            if (deliverable) {
                tracks += SubtitleTrack(
                    serverIndex = streamId,
                    url = sidecarUrl(s),
                    label = label(s),
                    language = language(s),
                    codec = deliveredFormat(s),
                    isForced = s.forced == true,
                    isDefault = s.default == true,
                )
            } else {
                burnIn += BurnInSubtitleTrack(
                    serverIndex = streamId,
                    label = label(s),
                    language = language(s),
                    codec = s.codec.orEmpty(),
                    isForced = s.forced == true,
                    isDefault = s.default == true,
                )
            }
        }
        // First holds the sidecar tracks, second holds the burn-in-only entries.
        return tracks to burnIn
    }

    /**
     * The subtitle stream index the server burned for this playback, read from the
     * decision streams (`burn == true` or `decision == burn`). Null when not
     * transcoding or nothing is burned.
     */
    fun burnedIn(decisionStreams: List<PlexStream>, transcoding: Boolean): Int? {
        if (!transcoding) return null
        return decisionStreams.firstOrNull {
            // The decision text is matched case-insensitively, and the first matching subtitle
            // stream wins.
            it.streamType == STREAM_SUBTITLE && (it.burn == true || it.decision?.lowercase() == "burn")
        }?.id?.toIntOrNull()
    }

    /** Sidecar-capable: the stream has a non-blank `key` fetch resource. */
    fun isExternal(stream: PlexStream): Boolean = !stream.key.isNullOrBlank()

    /** Normalised delivered format (format, else codec), lowercased. */
    fun deliveredFormat(stream: PlexStream): String =
        (stream.format?.ifBlank { null } ?: stream.codec.orEmpty()).lowercase()

    fun label(stream: PlexStream): String =
        stream.displayTitle?.ifBlank { null } ?: stream.extendedDisplayTitle?.ifBlank { null }
            ?: stream.language?.ifBlank { null } ?: "Subtitle ${stream.id.orEmpty()}".trim()

    /**
     * The language tag is preferred over the code. The result is null when both are missing or
     * blank.
     */
    fun language(stream: PlexStream): String? =
        stream.languageTag?.ifBlank { null } ?: stream.languageCode?.ifBlank { null }
}
