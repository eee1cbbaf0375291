package com.calrolia.tv.trakt

/**
 * The progress-to-percent math for a scrobble.
 *
 * Pure; no clock.
 */
object TraktScrobble {
    /** `p > 80` → [TraktWatchOutcome.WATCHED]. */
    const val WATCHED_ABOVE_PERCENT: Double = 80.0

    /** `p < 1` → [TraktWatchOutcome.IGNORED]. */
    const val IGNORED_BELOW_PERCENT: Double = 1.0

    /**
     * Converts a playback position to a 0–100 percent, or `null` when the runtime is unknown (`<= 0`)
     * or the position is negative. Values above 100 are clamped to 100.
     */
    fun percentOf(positionMs: Long, runtimeMs: Long): Double? {
        // Unknown runtime or a negative position yields null rather than a percent.
        if (runtimeMs <= 0L || positionMs < 0L) return null
        val percent = 100.0 * positionMs / runtimeMs.toDouble()
        // A position past the end is capped, e.g. 130,000 ms of 100,000 ms gives 130, returned as
        // 100.
        return if (percent > 100.0) 100.0 else percent
    }

    /** The outcome for [percent]: `p < 1` → IGNORED, `p > 80` → WATCHED, else PAUSED. */
    fun outcomeOf(percent: Double): TraktWatchOutcome = when {
        // Both bounds are exclusive, so exactly 1.0 and exactly 80.0 resolve to PAUSED.
        percent < IGNORED_BELOW_PERCENT -> TraktWatchOutcome.IGNORED
        percent > WATCHED_ABOVE_PERCENT -> TraktWatchOutcome.WATCHED
        else -> TraktWatchOutcome.PAUSED
    }
}
