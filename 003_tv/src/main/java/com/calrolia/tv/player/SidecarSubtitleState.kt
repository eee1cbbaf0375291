package com.calrolia.tv.player

/**
 * State of a sidecar subtitle track.
 */
enum class SidecarSubtitleState {
    /** Nothing in progress. */
    IDLE,

    /** Being prepared; not selectable yet. */
    PREPARING,

    /** Preparing failed. */
    FAILED,
}
