package com.calrolia.tv.library

import com.calrolia.tv.model.MediaCard
import com.calrolia.tv.model.MediaDetail
import com.calrolia.tv.model.PlayableMedia
import com.calrolia.tv.player.AudioTrack

/**
 * Owns the music-browse decisions. It answers three questions
 * and keeps the answers in one place:
 *
 *  - IS: is this page a playable track list with a **queue context** (audio
 *    auto-advance)? See [isTrackList].
 *  - BUILDS the auto-advance tracklist ([toAudioTracks]) and maps a row to its
 *    position within it ([queueIndexOf]).
 *  - CLASSIFIES what a Press means on a row: open a subfolder, play from this
 *    track, pause/resume the one playing, or open a leaf ([RowAction]).
 */
object MusicList {

    /**
     * True when this page is a playable track list that gets a **queue context**
     * (audio auto-advance): a music album or playlist ([containerKind]), a
     * playlists library ([libraryKind]), or any page whose rows are tracks.
     * Always false for the home feed.
     */
    fun isTrackList(
        items: List<MediaCard>,
        containerKind: String? = null,
        libraryKind: String? = null,
        isFeed: Boolean = false,
    ): Boolean {
        // The feed check comes first, so a feed page is never a track list even when every row is
        // a track.
        if (isFeed) return false
        val playlistLibrary = isPlaylistLibrary(libraryKind)
        // Matched after PlayableMedia.normalizeKind, so an album or playlist counts even when the
        // page has no track rows.
        val album = PlayableMedia.normalizeKind(containerKind) in TRACK_CONTAINERS
        return playlistLibrary || album || items.any { it.isTrack() }
    }

    /** True when [collectionType] names a playlists library (trimmed, case-insensitive). */
    fun isPlaylistLibrary(collectionType: String?): Boolean =
        collectionType?.trim()?.lowercase() in PLAYLIST_LIBRARY_TYPES

    /** The track queue for auto-advance: just the playable tracks on the page. */
    fun toAudioTracks(items: List<MediaCard>): List<AudioTrack> =
        items.filter { it.isTrack() }.map { it.toAudioTrack() }

    /**
     * The queue position for the track at [rowIndex]: the number of tracks before
     * it on the page, or -1 if [rowIndex] isn't a track. A folder row shifts
     * full-list indices but never a track's position *within the queue*.
     */
    fun queueIndexOf(items: List<MediaCard>, rowIndex: Int): Int {
        // An out-of-range row or a non-track row (folder or leaf) has no queue position.
        if (rowIndex !in items.indices || !items[rowIndex].isTrack()) return -1
        // This uses the same filter as toAudioTracks, so the count is the row's index in that
        // list. For example, with [folder, track, folder, track], row 3 gives 1.
        return items.take(rowIndex).count { it.isTrack() }
    }

    /** The row of the item currently being played, or -1 when none or not on this page. */
    fun playingRow(items: List<MediaCard>, playingId: String?): Int =
        if (playingId == null) -1 else items.indexOfFirst { it.id == playingId }

    /**
     * What a Press means on the row: a folder drills, the playing track
     * pauses/resumes, any other track plays from it. A non-track,
     * non-folder row opens as a leaf.
     */
    fun rowAction(items: List<MediaCard>, rowIndex: Int, playingId: String? = null): RowAction {
        // An out-of-range row resolves to Nothing instead of throwing.
        val item = items.getOrNull(rowIndex) ?: return RowAction.Nothing
        return when {
            item.isFolder -> RowAction.Drill
            // This must precede the PlayQueue branch, or pressing the playing track would restart
            // the queue instead of toggling it.
            item.isTrack() && playingId != null && item.id == playingId -> RowAction.TogglePlayPause
            item.isTrack() -> RowAction.PlayQueue
            else -> RowAction.OpenLeaf
        }
    }

    /** What a row's Press resolves to. */
    enum class RowAction { Drill, PlayQueue, TogglePlayPause, OpenLeaf, Nothing }

    /** "m:ss" or "h:mm:ss" for a track length; "" when unknown (<= 0ms). */
    fun duration(ms: Long): String {
        if (ms <= 0) return ""
        // Integer division drops the sub-second remainder, so 999 ms shows as "0:00".
        val total = ms / 1000
        val h = total / 3600
        val m = (total % 3600) / 60
        val s = total % 60
        // 3,725,000 ms gives 3725 s, which is h=1, m=2, s=5, so "1:02:05". 65,000 ms gives "1:05",
        // with minutes unpadded when there are no hours.
        return if (h > 0) "$h:${duration2(m)}:${duration2(s)}" else "$m:${duration2(s)}"
    }

    /**
     * Pads to two digits, so 5 becomes "05". Values of 60 or more cannot reach it here.
     */
    private fun duration2(n: Long) = n.toString().padStart(2, '0')

    /**
     * The playable projection of a detail; the music duration wins when positive,
     * else the item's runtime.
     */
    fun toAudioTrack(detail: MediaDetail): AudioTrack = AudioTrack(
        id = detail.id,
        title = trackTitle(detail.title, detail.displayLabel),
        artist = detail.music?.artist,
        album = detail.music?.album,
        durationMs = detail.music?.durationMs?.takeIf { it > 0L } ?: detail.runtimeMs,
        artUrl = detail.posterUrl,
        normalizationGainDb = detail.music?.normalizationGainDb,
        container = detail.music?.container,
    )

    /**
     * A folder is never a track, even if its kind normalizes to AUDIO.
     */
    private fun MediaCard.isTrack(): Boolean =
        !isFolder && PlayableMedia.normalizeKind(itemType) == "AUDIO"

    /** The playable projection of a track row. */
    private fun MediaCard.toAudioTrack(): AudioTrack = AudioTrack(
        id = id,
        title = trackTitle(title, displayLabel),
        artist = music?.artist,
        album = music?.album,
        durationMs = music?.durationMs ?: 0L,
        artUrl = posterUrl,
        normalizationGainDb = music?.normalizationGainDb,
        container = music?.container,
    )

    /** A track's title: the tag title, else the label fallback, else "Unknown". */
    private fun trackTitle(tagTitle: String, label: String): String =
        tagTitle.trim().ifEmpty { label.trim() }.ifEmpty { "Unknown" }

    /**
     * Compared against normalizeKind output, so entries must be written in that normalized form.
     */
    private val TRACK_CONTAINERS = setOf<String>("MUSICALBUM", "PLAYLIST")

    /** Library kinds that browse as playlists. */
    private val PLAYLIST_LIBRARY_TYPES = setOf("playlists", "playlist")
}
