package com.calrolia.tv.player

/**
 * Picks the opening audio-stream ordinal from the streams the user can choose between: a
 * remembered ordinal wins, otherwise the language preference, otherwise nothing is forced and
 * the player keeps its own default.
 */
object AudioPick {

    /**
     * The ordinal to select at start, or `null` to leave the player on its default.
     *
     * [openingOrdinal] is the ordinal the player opens on; an answer equal to it is returned as
     * `null`, since selecting the track already playing changes nothing. A valid [remembered]
     * ordinal wins outright. Otherwise a blank preference, or one the opening track already
     * satisfies, leaves the player alone; else the first track matching the preference is picked.
     */
    fun atStart(
        tracks: List<AudioStreamTrack>,
        openingOrdinal: Int?,
        remembered: Int?,
        preferredLanguage: String?,
    ): Int? {
        // With fewer than two streams there is nothing to choose between, so neither memory nor
        // preference forces a pick.
        if (tracks.size < 2) return null
        // An out-of-range memory is ignored and falls through to the language preference, e.g.
        // remembered 3 with three tracks (ordinals 0..2).
        if (remembered != null && remembered in tracks.indices) {
            // A valid memory ends the search here. If it equals the opening ordinal the answer is
            // null, and the language preference is never consulted.
            return remembered.takeIf { openingOrdinal == null || it != openingOrdinal }
        }
        val preference = preferredLanguage?.takeIf { it.isNotBlank() } ?: return null
        // Without a known opening ordinal the default track counts as the one playing — compare
        // the preference against it, so a preference the file already satisfies forces no swap.
        val playing = openingOrdinal?.let { tracks.getOrNull(it) } ?: defaultOf(tracks)
        if (playing != null && AudioLanguages.same(playing.language, preference)) return null
        val match = tracks.indexOfFirst { AudioLanguages.same(it.language, preference) }
        // indexOfFirst gives -1 when no track matches. Both that and a match equal to the opening
        // ordinal come back null.
        return match.takeIf { it >= 0 && (openingOrdinal == null || it != openingOrdinal) }
    }

    /** The server-flagged default track, else the first. */
    fun defaultOf(tracks: List<AudioStreamTrack>): AudioStreamTrack? =
        tracks.firstOrNull { it.isDefault } ?: tracks.firstOrNull()

    /**
     * The ordinal of the server-flagged default track, else the first track — null when no
     * audio stream exists at all.
     */
    fun defaultOrdinal(tracks: List<AudioStreamTrack>): Int? =
        tracks.indexOfFirst { it.isDefault }.takeIf { it >= 0 } ?: 0.takeIf { tracks.isNotEmpty() }

    /** The rail choices — empty below two tracks, so a single-track title shows no rail at all. */
    fun choices(tracks: List<AudioStreamTrack>): List<AudioChoice> =
        if (tracks.size < 2) emptyList()
        else tracks.mapIndexed { i, t -> AudioChoice(i.toString(), AudioTrackLabel.of(t, i)) }
}
