package com.calrolia.tv.setup.pchost

/**
 * The answer to a file operation. A failure comes back as text, so the
 * screen can say what happened.
 */
sealed interface PcIoAnswer {
    /**
     * No payload: success needs no text on screen.
     */
    data object Ok : PcIoAnswer
    data class Failed(val why: String) : PcIoAnswer
}
