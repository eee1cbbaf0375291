package com.calrolia.tv.player

/**
 * The music app's idle state while playback is paused: still listening,
 * holding, or stopped.
 */
enum class MusicIdleSignal {
    /**
     * Declaration order sets the ordinals, so reordering changes any ordinal or compareTo result.
     */
    LISTENING,
    HOLD,
    STOPPED,
}
