package com.calrolia.tv.claim

/**
 * Every way the claim POST can come back — the twelve named outcomes carried
 * as a header word, plus [UNAUTHORIZED] and [UNREACHABLE], which are decided by
 * the HTTP status alone, and [NO_CODE], which this screen produces before any
 * POST is made.
 *
 * [codeSurvives] is the only retention rule the claim screen follows: it tells
 * whether the in-memory code may be kept for a retry after this outcome.
 */
enum class ClaimOutcome(
    val wire: String?,
    val codeSurvives: Boolean = false,
) {
    CLAIMED("claimed"),
    BAD_CODE("bad-code"),
    /**
     * Only ALREADY_CLAIMED, BUSY and NOT_CONFIGURED keep the code for a retry.
     */
    ALREADY_CLAIMED("already-claimed", codeSurvives = true),
    REFUSED("refused"),
    BUSY("busy", codeSurvives = true),
    NOT_CONFIGURED("not-configured", codeSurvives = true),
    RATE_LIMITED("rate-limited"),
    OFFLINE("offline"),
    UNAVAILABLE("unavailable"),
    UNWRITABLE("unwritable"),
    FORBIDDEN("forbidden"),
    NOT_ON_YOUR_NETWORK("not-on-your-network"),

    /** A 401 without a recognised header word. */
    UNAUTHORIZED(null),
    /** No recognised header word or status — including no answer at all. */
    UNREACHABLE(null),
    /** [ClaimFlow] never made a POST — the mint step did not produce a code. */
    NO_CODE(null);

    companion object {
        /**
         * Pin one response to an outcome. [word] is the header word; absent or
         * unrecognised, the HTTP status decides.
         */
        fun fromWire(httpStatus: Int, word: String?): ClaimOutcome {
            // A recognised header word wins over the status. Matching trims and lowercases, so "
            // Busy " with a 500 gives BUSY. Entries with a null wire never match here.
            word?.trim()?.lowercase()
                ?.takeIf { it.isNotEmpty() }
                ?.let { trimmed -> entries.firstOrNull { it.wire == trimmed }?.let { return it } }
            // Only these statuses have a meaning of their own; any other, such as 404, gives
            // UNREACHABLE.
            return when (httpStatus) {
                200 -> CLAIMED
                400 -> BAD_CODE
                401 -> UNAUTHORIZED
                403 -> FORBIDDEN
                409 -> REFUSED
                429 -> RATE_LIMITED
                500 -> UNWRITABLE
                502 -> OFFLINE
                503 -> UNAVAILABLE
                else -> UNREACHABLE
            }
        }
    }
}
