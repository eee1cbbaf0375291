package com.calrolia.tv.remote

/** How to treat one failed control-plane call. */
enum class CpFailureKind {
    /** The control plane rejected the session: the 401 class. */
    SessionRejected,

    /** A network error, a 5xx, a request timeout (408) or a rate limit (429). */
    Transient,

    /** Any other failure. */
    Other,
}
