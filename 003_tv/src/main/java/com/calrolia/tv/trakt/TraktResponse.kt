package com.calrolia.tv.trakt

/**
 * The trimmed result of one [TraktTransport.send]: the status [code], the response [body],
 * and the [headers]. The body is a `String`, so no transport-specific type leaks into this value.
 */
data class TraktResponse(
    val code: Int,
    val body: String = "",
    /** Response headers. */
    val headers: Map<String, String> = emptyMap(),
) {
    /** A response header by name, case-insensitively; null when absent. */
    fun header(name: String): String? =
        headers.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value
}
