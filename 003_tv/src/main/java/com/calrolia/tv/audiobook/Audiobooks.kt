package com.calrolia.tv.audiobook

import com.calrolia.tv.model.MediaCard
import com.calrolia.tv.model.MediaDetail
import com.calrolia.tv.model.PlayableMedia
import com.calrolia.tv.player.AudioTrack

/**
 * Audiobook-specific behaviour, in one place so the book-shaped concerns can be read together.
 *
 * Nothing here touches the network or the player directly. It decides, from data the server already
 * returned, whether a title is an audiobook, what its parts are and in what order, and maps a part (or a
 * whole single-file book) to the engine's own [AudioTrack].
 */
object Audiobooks {

    /** A title whose type is `audiobook`. */
    const val KIND = "AUDIOBOOK"

    /**
     * The item kinds that count as a book's parts: some servers label them `AUDIO`, others `AUDIOBOOK`,
     * so both count as a part.
     */
    private val PART_KINDS = setOf("AUDIO", KIND)

    /**
     * Resume prompt floor: position at or below this reads as "not started", so a listener isn't offered
     * a resume for a tap the moment after opening the book.
     */
    const val RESUME_FLOOR_MS = 10_000L

    /**
     * Resume prompt ceiling: position at or beyond `runtime - this` reads as "finished" and offers no
     * resume.
     */
    const val RESUME_CEILING_MS = 30_000L

    /** Whether [itemType] is an audiobook. */
    fun isAudiobook(itemType: String?): Boolean = PlayableMedia.normalizeKind(itemType) == KIND

    /**
     * An audiobook's parts in the given order, ready to queue; each non-folder audio card becomes one part.
     *
     * A part's number is its [MediaCard.episodeNumber]; a part without one takes its zero-based position
     * plus one. Folder cards are skipped.
     */
    fun partsOf(children: List<MediaCard>): List<AudiobookPart> =
        children
            .filter { !it.isFolder && PlayableMedia.normalizeKind(it.itemType) in PART_KINDS }
            .mapIndexed { index, card ->
                AudiobookPart(
                    id = card.id,
                    label = card.displayLabel,
                    number = card.episodeNumber ?: (index + 1),
                    durationMs = card.music?.durationMs ?: 0,
                    resumePositionMs = 0,
                    played = card.played,
                    paused = card.isPaused,
                )
            }

    /**
     * Where a single-file audiobook left off, read from its own detail. Null means "start from the
     * beginning": not an audiobook, or a position at either edge ([RESUME_FLOOR_MS] or
     * [RESUME_CEILING_MS]).
     */
    fun resumeOf(detail: MediaDetail): AudiobookResume? {
        if (!isAudiobook(detail.itemType)) return null
        val position = detail.resumePositionMs
        // Exactly 10_000 ms still counts as not started.
        if (position <= RESUME_FLOOR_MS) return null
        // A runtime of 0 means unknown, so the ceiling is skipped. With a 600_000 ms runtime,
        // positions from 570_000 on count as finished.
        if (detail.runtimeMs > 0 && position >= detail.runtimeMs - RESUME_CEILING_MS) return null
        val part = AudiobookPart(
            id = detail.id,
            label = detail.displayLabel,
            number = detail.episodeNumber ?: 1,
            durationMs = detail.runtimeMs,
            resumePositionMs = position,
            played = detail.played,
            paused = true,
        )
        // The part is named only when the server gave a number; the fallback number 1 is never
        // shown as a part.
        return AudiobookResume(
            partIndex = 0,
            part = part,
            positionMs = position,
            totalParts = 1,
            partKnown = detail.episodeNumber != null,
        )
    }

    /**
     * Where to resume a multi-part audiobook: the last part with a position, else the first part not yet
     * finished. Null when every part is finished or when the first unfinished part is the first part,
     * both meaning "start from the beginning".
     */
    fun resumeAt(parts: List<AudiobookPart>): AudiobookResume? {
        if (parts.isEmpty()) return null
        // The latest part with a position wins, even if an earlier part also has one.
        val inFlight = parts.indexOfLast { it.resumePositionMs > 0 }
        if (inFlight >= 0) {
            val part = parts[inFlight]
            // A one-part book never names its part, so its label is a bare time.
            return AudiobookResume(inFlight, part, part.resumePositionMs, parts.size, partKnown = parts.size > 1)
        }
        if (parts.all { it.played }) return null
        val next = parts.indexOfFirst { !it.played }.takeIf { it > 0 }
        // Position 0 starts that part from its beginning, so the label names only the part, e.g.
        // "Resume - part 3".
        return next?.let { AudiobookResume(it, parts[it], 0, parts.size, partKnown = parts.size > 1) }
    }

    // ---- The engine queue -------------------------------------------------------------------------

    /** Each part as one engine track, in order. */
    fun toQueue(parts: List<AudiobookPart>): List<AudioTrack> = parts.map {
        AudioTrack(id = it.id, title = it.label, durationMs = it.durationMs)
    }

    /** A single-file audiobook queued as a one-track book. */
    fun toQueue(detail: MediaDetail): List<AudioTrack> = listOf(
        AudioTrack(id = detail.id, title = detail.displayLabel, durationMs = detail.runtimeMs),
    )
}
