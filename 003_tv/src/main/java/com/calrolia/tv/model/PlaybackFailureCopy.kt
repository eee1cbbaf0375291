package com.calrolia.tv.model

/**
 * What we put on screen when a title won't start — shared so the copy has one home.
 */
object PlaybackFailureCopy {
    /** The calm line for a start failure we have no better words for. */
    const val COULD_NOT_START =
        "Calrolia couldn't start this title. Try again - if it keeps happening, check that your server is running."

    /**
     * What the UI should say for a failure thrown while starting playback.
     *
     * An [UnplayableMediaException] already carries user-facing text, so we show it as-is.
     * Everything else falls back to [COULD_NOT_START].
     */
    fun forStartFailure(failure: Throwable): String =
        (failure as? UnplayableMediaException)?.message ?: COULD_NOT_START
}
