package com.calrolia.tv.members

/**
 * Every way an in-app attempt to remove a member's password can end.
 */
enum class ProfilePasswordClearOutcome {
    /** The password is gone. */
    DONE,

    /** The signed-in person may not change this password. */
    NOT_PERMITTED,

    /** An Administrator always keeps their password. */
    OWNER_KEEPS_PASSWORD,

    /** The member no longer exists. */
    NO_SUCH_MEMBER,

    /** The server no longer recognises this device's session. */
    SIGNED_OUT,

    /** Any other failure. */
    UNREACHABLE;

    /**
     * A known type word wins over any status, so 200 with "forbidden" gives NOT_PERMITTED.
     * Matching ignores case and surrounding spaces: " Owner-Keeps-Password " matches.
     */
    companion object {
        /**
         * Maps the server's reply onto an outcome.
         *
         * The problem's `type` word is matched first; only when it is absent or unknown does the
         * status code decide.
         */
        fun fromWire(status: Int, word: String?): ProfilePasswordClearOutcome = when (word?.trim()?.lowercase()) {
            "no-such-member" -> NO_SUCH_MEMBER
            "owner-keeps-password" -> OWNER_KEEPS_PASSWORD
            "forbidden" -> NOT_PERMITTED
            else -> when (status) {
                in 200..299 -> DONE
                // The status decides only when the word is null or unrecognised; for example, 404
                // with no word gives NO_SUCH_MEMBER and 500 gives UNREACHABLE.
                401 -> SIGNED_OUT
                403 -> NOT_PERMITTED
                404 -> NO_SUCH_MEMBER
                else -> UNREACHABLE
            }
        }
    }
}
