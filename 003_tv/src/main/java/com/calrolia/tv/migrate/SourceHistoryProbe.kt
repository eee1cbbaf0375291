package com.calrolia.tv.migrate

/**
 * Pre-flight probe of the source's watch records. A null count means the
 * endpoint gave no answer, which is distinct from a definite 0.
 */
data class SourceHistoryProbe(
    val historyRows: Int? = null,
    val recentlyViewed: Int? = null,
    val onDeck: Int? = null,
    val unwatchedInLibraries: Int? = null,
    /** Human-readable description of the source libraries probed. */
    val librariesProbed: String? = null,
    val minimumProgressMs: Int? = null,
) {
    /** True only when every endpoint definitively answered 0. */
    val definitelyEmpty: Boolean
        get() = historyRows == 0 && recentlyViewed == 0 && onDeck == 0

    /** True when no endpoint produced a definite count. */
    val unknown: Boolean
        get() = historyRows == null && recentlyViewed == null && onDeck == null
}
