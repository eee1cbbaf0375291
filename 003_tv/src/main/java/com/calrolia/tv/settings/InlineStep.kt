package com.calrolia.tv.settings

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Where an inline step stands versus the card that hosts it. */
@Stable
internal class InlineStep {
    /** The body is up. */
    var isOpen by mutableStateOf(false)
        /**
         * State changes only through the methods below, so isOpen and returning are never both
         * true.
         */
        private set
    /** Closed, but still waiting for the card that launched it to be drawn. */
    var returning by mutableStateOf(false)
        private set

    fun open() {
        isOpen = true
        // Reopening before the card appears cancels the pending hand-over.
        returning = false
    }

    /** Closes from the steps' own controls, and waits for the card to appear. */
    fun close() {
        isOpen = false
        returning = true
    }

    /** The card has appeared; nothing is pending any more. */
    fun handOver() {
        isOpen = false
        returning = false
    }
}
