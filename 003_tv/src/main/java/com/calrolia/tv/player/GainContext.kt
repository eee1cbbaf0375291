package com.calrolia.tv.player

/**
 * Whether a track plays in album context (within an album-folder queue) or as
 * a one-off.
 */
enum class GainContext {
    /** Within an album-folder queue. */
    Album,

    /** One-off playback. */
    Loose,
}
