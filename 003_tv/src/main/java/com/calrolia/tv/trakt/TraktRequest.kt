package com.calrolia.tv.trakt

/** One request to Trakt, as [TraktTransport.send] takes it: the [method], the full [url], the [headers] and a JSON [body] (none for a GET). */
data class TraktRequest(
    val method: String,
    val url: String,
    val headers: Map<String, String> = emptyMap(),
    val body: String? = null,
)
