package com.calrolia.tv.data

/**
 * Wire name and parser for the remote-viewer count header.
 */
object RemoteViewersHeader {
    /** The header name. */
    const val NAME = "X-Calrolia-Remote-Viewers"

    /** Plausibility bound; anything above it is treated as absent. */
    private const val MAX_PLAUSIBLE = 64

    /**
     * Parse the header value:
     * - missing header → null;
     * - garbage or a negative value → null, never coerced to 0;
     * - above [MAX_PLAUSIBLE] → null.
     */
    fun parse(raw: String?): Int? {
        if (raw == null) return null
        // Surrounding whitespace is allowed. Values outside Int range fail toIntOrNull and read as
        // absent.
        val n = raw.trim().toIntOrNull() ?: return null
        // Zero is a real count, and 64 itself is still accepted.
        return n.takeIf { it in 0..MAX_PLAUSIBLE }
    }
}
