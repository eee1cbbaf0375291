package com.calrolia.tv.members

// What adding a profile amounted to, as the add surface says it.
enum class ProfileAddOutcome {
    // The profile was added.
    DONE,

    // The name is already taken.
    NAME_TAKEN,

    // The name's shape was refused.
    NAME_SHAPE,

    // The token no longer signs.
    SIGNED_OUT,

    // This account is not allowed to add profiles.
    NOT_PERMITTED,

    // The request did not come from the home network.
    NOT_AT_HOME,

    // Too many writes too fast; back off.
    RATE_LIMITED,

    // Could not reach the server, or its answer was not understood.
    UNREACHABLE;

    companion object {
        // Sort an add-profile answer. A known wire word wins over the status; otherwise the status
        // decides.
        fun fromWire(status: Int, word: String?): ProfileAddOutcome {
            // A recognised word wins even over a 2xx status. Any other word, or none, leaves the
            // status to decide.
            when (word?.trim()?.lowercase()) {
                "forbidden" -> return NOT_PERMITTED
                "not-on-your-network" -> return NOT_AT_HOME
                "name-shape" -> return NAME_SHAPE
                "name-taken" -> return NAME_TAKEN
                "rate-limited" -> return RATE_LIMITED
            }
            return when {
                status in 200..299 -> DONE
                status == 401 -> SIGNED_OUT
                // A bare 403 means not at home; only the "forbidden" word means not permitted.
                status == 403 -> NOT_AT_HOME
                status == 429 -> RATE_LIMITED
                // This must stay after 401, 403 and 429, so that any other 4xx, such as 409,
                // counts as a refused name shape.
                status in 400..499 -> NAME_SHAPE
                else -> UNREACHABLE
            }
        }
    }
}
