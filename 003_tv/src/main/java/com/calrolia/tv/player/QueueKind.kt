package com.calrolia.tv.player

/**
 * What kind of content a playback queue holds.
 */
enum class QueueKind {
    /** A music queue. */
    MUSIC,

    /** An audiobook queue. */
    AUDIOBOOK,
}
