package com.calrolia.tv.library.admin

/** The answer to listing the server's libraries. */
sealed interface LibraryListAnswer {
    data class Ok(val libraries: List<AdminLibrary>) : LibraryListAnswer

    /** A door answered and turned the call away, as opposed to [Unreachable]. */
    data class Refused(val status: Int, val why: String) : LibraryListAnswer
    /**
     * Unlike Refused, no door answered here, so there is no status to carry.
     */
    data class Unreachable(val why: String) : LibraryListAnswer
}
