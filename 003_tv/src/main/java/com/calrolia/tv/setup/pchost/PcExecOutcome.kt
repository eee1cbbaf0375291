package com.calrolia.tv.setup.pchost

data class PcExecOutcome(val code: Int, val out: String, val err: String) {
    /**
     * Only exit code 0 counts.
     */
    val ok: Boolean get() = code == 0

    /** Killed at its deadline. */
    val timedOut: Boolean get() = code == TIMED_OUT

    /** The command did not start. */
    val notStarted: Boolean get() = code == NOT_STARTED

    /** The command was refused before it ran. */
    val refused: Boolean get() = code == REFUSED

    /** The last non-blank line of the output, or of the error output when the output is blank. */
    val lastLine: String?
        get() = (out.ifBlank { err }).lines().lastOrNull { it.isNotBlank() }?.trim()

    /**
     * Negative codes mark runs with no real exit code; none equals 0, so ok is false for each.
     */
    companion object {
        const val TIMED_OUT = -1
        const val NOT_STARTED = -2
        const val REFUSED = -3
    }
}
