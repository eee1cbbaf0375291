package com.calrolia.tv.remote

/**
 * The outcome of a control-plane client call: either [Ok] with the response value or [Error] with a
 * stable code and message.
 */
sealed interface CpResult<out T> {
    /**
     * Error extends CpResult<Nothing>; with `out T`, one Error can be returned from a call of any
     * result type.
     */
    data class Ok<T>(val value: T) : CpResult<T>
    /**
     * A failed call. [code] is the stable code the client keys on (e.g. `network_error`); [message] is
     * the accompanying message; [status] is the HTTP status when one was returned.
     */
    data class Error(val code: String, val message: String, val status: Int? = null) : CpResult<Nothing>
}
