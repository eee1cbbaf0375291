package com.calrolia.tv.remote

/**
 * Every way the client's entitlement read can come back.
 *
 *  - [NoSession] there is no session to ask with; not grounds to revoke.
 *  - [Served] the server answered the question; the entitlement bit is on the reading.
 *  - [SessionRejected] the server refused the session; treated as definitive.
 *  - [Unreachable] the server could not be reached; not grounds to revoke.
 */
enum class EntitlementVerdict {
    /**
     * Any new constant must be classified in definitivelyUnentitled, whose when has no else
     * branch.
     */
    NoSession,
    Served,
    SessionRejected,
    Unreachable,
}
