package com.calrolia.tv.player

import com.calrolia.tv.server.ServerSentence

/**
 * Reading a "server is busy" refusal out of a failed stream response: HTTP 503, an integer
 * `Retry-After` in seconds, and a `Content-Type: application/json` body that is a bare JSON string
 * holding the sentence to show. A 503 without all three pieces is not a refusal.
 */
object ServerBusy {
    /** The HTTP status of a refusal. */
    const val STATUS: Int = 503

    /** Header the wait arrives on. Required, and must be an integer within range. */
    const val RETRY_AFTER_HEADER: String = "Retry-After"

    /** The header that must mark the body as JSON. */
    const val CONTENT_TYPE_HEADER: String = "Content-Type"

    /** Upper bound on the sentence length. */
    const val MAX_SENTENCE: Int = 400

    /**
     * Upper bound on a believable Retry-After wait, in seconds.
     */
    const val MAX_RETRY_AFTER_SECONDS: Int = 3600

    /**
     * One refusal to play: the server's own [sentence] and the whole seconds to wait before retrying.
     */
    data class Refusal(val sentence: String, val retryAfterSeconds: Int)

    /**
     * Reads the three facts the refusal must carry together. Any one missing or out of range and this
     * returns null: no refusal.
     */
    fun read(status: Int, retryAfter: String?, contentType: String?, body: String?): Refusal? {
        /**
         * The status is checked first, so a non-503 response is rejected without reading its
         * headers or body.
         */
        if (status != STATUS) return null
        /**
         * Only a plain integer is accepted. Any other form, such as "1.5" or a date, fails to
         * parse and means no refusal.
         */
        val seconds = retryAfter?.trim()?.toIntOrNull() ?: return null
        /**
         * The wait must be 1..3600 seconds. A zero or negative wait is rejected, so every refusal
         * has at least one second to count down.
         */
        if (seconds < 1 || seconds > MAX_RETRY_AFTER_SECONDS) return null
        if (!isJson(contentType)) return null
        /**
         * Only a body that is one bare JSON string yields the sentence. Any other body means the
         * 503 is not treated as a refusal.
         */
        val sentence = bareJsonString(body) ?: return null
        return Refusal(sentence, seconds)
    }

    /**
     * [read] against a response's header map.
     */
    fun readHeaders(
        status: Int,
        headers: Map<String, List<String>>,
        body: String?,
    ): Refusal? = read(
        status,
        headerValue(headers, RETRY_AFTER_HEADER),
        headerValue(headers, CONTENT_TYPE_HEADER),
        body,
    )

    /** Value of header [name], as looked up by [ServerSentence.headerValue]. */
    fun headerValue(headers: Map<String, List<String>>, name: String): String? =
        ServerSentence.headerValue(headers, name)

    /** Whether [contentType] is JSON, as decided by [ServerSentence.isJson]. */
    private fun isJson(contentType: String?): Boolean = ServerSentence.isJson(contentType)

    /**
     * The response body as one bare JSON string, or null when it is not one.
     */
    private fun bareJsonString(body: String?): String? = ServerSentence.bareJsonString(body)
}
