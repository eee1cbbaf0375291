package com.calrolia.tv.player

import com.calrolia.tv.data.PlaybackTarget

/**
 * Turns audio-player observations into a playback-session lifecycle: a start, progress
 * heartbeats, then a stop.
 *
 * A call to [onTarget] closes the previous session first, carrying the last position seen for
 * it in the [AudioReport.Stopped] it returns.
 */
class AudioProgressReporter {
    private var current: PlaybackTarget? = null
    private var lastPositionMs = 0L

    /** The session currently open, if any. */
    val playing: PlaybackTarget? get() = current

    /**
     * Remember the freshest position seen. Tick readings go through here too, because a stop
     * must quote the last position. A reading of 0 is rejected.
     */
    fun observe(positionMs: Long) {
        // Zero or negative readings keep the previous value, so they cannot overwrite the seeded
        // start position.
        if (positionMs > 0) lastPositionMs = positionMs
    }

    /**
     * The player moved to [next] (null = the queue ended or the session is idle). Returns the
     * reports to emit, stop-first, or nothing when the target is the one already open.
     *
     * Identity is [PlaybackTarget.playSessionId], so two items that share one never look like a
     * switch.
     */
    fun onTarget(next: PlaybackTarget?): List<AudioReport> {
        val previous = current
        // Both null also counts as the same target, so idle-to-idle emits nothing. An early return
        // leaves lastPositionMs untouched.
        if (previous?.playSessionId == next?.playSessionId) return emptyList()
        val reports = buildList {
            // Stopped goes before Start. It reads lastPositionMs before the reseed below, so the
            // old session keeps its own last position.
            if (previous != null) add(AudioReport.Stopped(previous, lastPositionMs))
            if (next != null) add(AudioReport.Start(next, next.startPositionMs))
        }
        current = next
        // Seed with the start position, so a stop before any reading quotes where the track began.
        lastPositionMs = next?.startPositionMs ?: 0
        return reports
    }

    /** A progress heartbeat. Null before the first session opens — a poll can land first. */
    fun onTick(positionMs: Long, paused: Boolean): AudioReport? {
        observe(positionMs)
        val target = current ?: return null
        // The Progress quotes the raw reading, even 0, although lastPositionMs kept the earlier
        // value.
        return AudioReport.Progress(target, positionMs, paused)
    }

    /**
     * The player was released. Closes the open session (if any) and rests — nothing reopens it
     * until the next [onTarget].
     */
    fun onStopped(): AudioReport? {
        val target = current ?: return null
        current = null
        // The reset runs after the report is built, so the report still holds the old position.
        return AudioReport.Stopped(target, lastPositionMs).also { lastPositionMs = 0 }
    }
}
