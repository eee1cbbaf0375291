package com.calrolia.tv.player

/** Text shown while waiting out a busy-server refusal. */
object ServerBusyCopy {
    /** Label of the retry row. */
    const val RETRY_ROW: String = "Try again"

    /** The line once there is nothing left to wait for. */
    const val READY_LINE: String = "You can try again now."

    /** The countdown line for [secondsLeft]. */
    fun waitLine(secondsLeft: Int): String =
        when {
            // Zero and any negative count both show the ready line.
            secondsLeft <= 0 -> READY_LINE
            // The singular wording is used only at exactly one second.
            secondsLeft == 1 -> "You can try again in 1 second."
            else -> "You can try again in $secondsLeft seconds."
        }
}
