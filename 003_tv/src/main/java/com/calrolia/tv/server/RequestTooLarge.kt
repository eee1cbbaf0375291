package com.calrolia.tv.server

/**
 * Reads the server's "that was too big" answer: a `413` whose body is a bare JSON string.
 * [read] turns `(status, content-type, response body)` into that string, or `null` for any
 * other status or a non-JSON answer, so ordinary failure handling is untouched.
 */
object RequestTooLarge {
    /** HTTP 413 -- "payload too large". */
    const val STATUS = 413

    /**
     * Any failed check returns null, so a caller falls back to its usual error handling; the
     * status is checked first so other statuses never reach content-type parsing.
     */
    fun read(status: Int, contentType: String?, body: String?): String? {
        if (status != STATUS) return null
        if (!ServerSentence.isJson(contentType)) return null
        return ServerSentence.bareJsonString(body)
    }

    /** Same as [read], with the content type taken from the response [headers]. */
    fun readHeaders(
        status: Int,
        headers: Map<String, List<String>>,
        body: String?,
    ): String? = read(status, ServerSentence.headerValue(headers, "Content-Type"), body)
}
