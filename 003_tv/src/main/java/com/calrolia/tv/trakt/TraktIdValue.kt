package com.calrolia.tv.trakt

/**
 * One resolved external id. IMDb ids are strings ("tt0111161"); every
 * other Trakt id is numeric.
 */
sealed interface TraktIdValue {
    /**
     * Text keeps IMDb ids as strings; idsOf only ever builds Number with a positive value.
     */
    data class Text(val value: String) : TraktIdValue
    data class Number(val value: Long) : TraktIdValue
}
