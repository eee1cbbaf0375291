package com.calrolia.tv.player

import com.calrolia.tv.data.PlaybackTarget

/**
 * One server-facing playback notification. [AudioProgressReporter] decides which of these a
 * player state transition owes the server.
 */
sealed interface AudioReport {
    /**
     * Each report names the session it belongs to. A Stopped emitted on a switch carries the
     * previous target, not the new one.
     */
    val target: PlaybackTarget

    /** A new session opened at [positionMs]. */
    data class Start(override val target: PlaybackTarget, val positionMs: Long) : AudioReport

    /** Heartbeat for the session already open. */
    data class Progress(
        override val target: PlaybackTarget,
        val positionMs: Long,
        val paused: Boolean,
    ) : AudioReport

    /** That session is over, at [positionMs]. */
    data class Stopped(override val target: PlaybackTarget, val positionMs: Long) : AudioReport
}
