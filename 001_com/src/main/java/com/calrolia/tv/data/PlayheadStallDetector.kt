package com.calrolia.tv.data

/**
 * Decides whether playback is "stalled" from raw (position, wants-to-play)
 * samples.
 *
 * Stall = the playhead was already moving, the screen still wants to play, and
 * the position has been frozen for [stallMs] or more.
 *
 * Two invariants:
 *  - never fires before the first progress tick, via the "started" latch;
 *  - fires at most once per freeze; rearming requires the position to actually
 *    move again.
 */
class PlayheadStallDetector(private val stallMs: Long = DEFAULT_STALL_MS) {
    private var lastPositionMs = -1L
    private var lastMovedAtMs = 0L
    private var started = false
    var stalled = false
        private set

    fun sample(
        nowMs: Long,
        positionMs: Long,
        wantsToPlay: Boolean,
    ): Boolean {
        if (!wantsToPlay || positionMs != lastPositionMs) {
            // The first sample only records a position. Started latches on a later position change
            // while playing, so a player frozen from the start never counts as stalled.
            if (wantsToPlay && lastPositionMs >= 0) started = true
            lastPositionMs = positionMs
            lastMovedAtMs = nowMs
            stalled = false
            return false
        }
        // Returns true only on the transition, so callers get one event per freeze.
        if (!started || stalled) return false
        if (nowMs - lastMovedAtMs >= stallMs) {
            stalled = true
            return true
        }
        return false
    }

    /** Restarts the stall timer after a seek. */
    fun onSeek(nowMs: Long) {
        lastMovedAtMs = nowMs
        stalled = false
    }

    companion object {
        const val DEFAULT_STALL_MS = 1_500L
    }
}
