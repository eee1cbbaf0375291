package com.calrolia.tv.server

/**
 * The shared sentence shown when the server refused a request for being too large.
 */
object RequestTooLargeCopy {
    /** Calm copy for an oversized request; no limit is quoted. */
    const val TOO_LARGE: String =
        "That was more than your server will read in one go, so nothing was changed. " +
            "Try it in smaller pieces."
}
