package com.calrolia.tv.comics.reader

/** The outcome of asking to open a comic. */
sealed interface ComicOpenOutcome {
    /**
     * Ready is the only outcome that carries a reading to show.
     */
    data class Ready(val reading: ComicReading) : ComicOpenOutcome
    /** Not readable right now; [reason] is a message meant for the user. */
    data class Refused(val reason: String) : ComicOpenOutcome
}
