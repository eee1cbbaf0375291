package com.calrolia.tv.members

/**
 * How an attempt to set or clear a member's PIN came back.
 *
 * Every outcome has its own sentence in {@link MemberCopy}.
 */
enum class MemberPinOutcome {
    /** Done. A PIN has been set or cleared. */
    DONE,
    /** Not four-to-ten digits. */
    BAD_SHAPE,
    /** The server still wants a password on the profile before it takes a PIN. */
    NO_PASSWORD,
    /** The server could not read what was asked. */
    UNREADABLE,
    /** This device is not signed in to the server any more. */
    SIGNED_OUT,
    /** The caller may not make this change. */
    NOT_PERMITTED,
    /** The current secret given to confirm the change was not right. */
    WRONG_PASSWORD,
    /** The change was asked from outside the home network. */
    NOT_AT_HOME,
    /** Not a member the server knows. */
    NO_SUCH_MEMBER,
    /** Too many tries. */
    RATE_LIMITED,
    /** The server could not be reached at all. */
    UNREACHABLE;

    /** Whether trying again could plausibly change the answer. */
    val worthRetrying: Boolean
        get() = this == WRONG_PASSWORD || this == BAD_SHAPE || this == UNREACHABLE

    companion object {
        /**
         * Reads a status and its wire word together: a known word decides the outcome, and otherwise the
         * status does.
         */
        fun fromWire(status: Int, word: String?): MemberPinOutcome {
            // A known word beats the status. For example, a 403 that carries "wrong-password"
            // becomes WRONG_PASSWORD. Trimming and lowercasing let " Rate-Limited " match. A null
            // or unknown word falls through to the status.
            when (word?.trim()?.lowercase()) {
                "pin-shape" -> return BAD_SHAPE
                "no-password" -> return NO_PASSWORD
                "wrong-password" -> return WRONG_PASSWORD
                "not-on-your-network" -> return NOT_AT_HOME
                "no-such-member" -> return NO_SUCH_MEMBER
                "rate-limited" -> return RATE_LIMITED
                "forbidden" -> return NOT_PERMITTED
                "invalid" -> return UNREADABLE
            }
            // For example, 204 becomes DONE, 422 becomes UNREADABLE, and 500 becomes UNREACHABLE.
            // A 3xx or a status of 0 also becomes UNREACHABLE.
            return when {
                // A 2xx means DONE only when no known word came with it.
                status in 200..299 -> DONE
                status == 401 -> SIGNED_OUT
                status == 403 -> NOT_PERMITTED
                status == 404 -> NO_SUCH_MEMBER
                status == 429 -> RATE_LIMITED
                // Any other 4xx is still a client mistake.
                status in 400..499 -> UNREADABLE
                else -> UNREACHABLE
            }
        }
    }
}
