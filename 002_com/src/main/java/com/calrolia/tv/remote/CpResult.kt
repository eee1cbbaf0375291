package com.calrolia.tv.remote

/** Outcome of a remote call: either a value or an error code with a message. */
sealed interface CpResult<out T> {
    data class Ok<T>(val value: T) : CpResult<T>
    /**
     * Typed as Nothing, so with out T one Error fits any CpResult.
     */
    data class Error(val code: String, val message: String) : CpResult<Nothing>
}
