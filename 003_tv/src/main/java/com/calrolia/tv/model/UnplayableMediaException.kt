package com.calrolia.tv.model

/**
 * "Calrolia can't play this, and here's the polite version of why."
 */
class UnplayableMediaException(val reason: Reason, message: String) : IllegalStateException(message) {

    /**
     * Each reason gets its own sentence in of(), so a new value needs a new branch there.
     */
    enum class Reason { NO_MEDIA_SOURCE, AUDIO_ONLY, MEDIA_MISSING }

    /**
     * These messages reach the screen word for word through PlaybackFailureCopy.forStartFailure,
     * so they must read as user-facing text.
     */
    companion object {
        /** The one place these reasons become prose. */
        fun of(reason: Reason): UnplayableMediaException = UnplayableMediaException(
            reason,
            when (reason) {
                Reason.NO_MEDIA_SOURCE ->
                    "Calrolia plays video, and there's nothing here it can play."

                Reason.AUDIO_ONLY ->
                    "Calrolia plays video, and this one is audio only."

                Reason.MEDIA_MISSING ->
                    "Calrolia plays video, and this title's file isn't on your server right now."
            },
        )
    }
}
