package com.calrolia.tv.migrate

/** How one source item's peer was found on the destination. */
enum class MatchMethod {
    /** Matched by provider GUID. */
    PROVIDER_GUID,
    /** Matched by filename. */
    FILENAME,
    /** No match was found. */
    NONE,
}
