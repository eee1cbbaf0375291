package com.calrolia.tv.trakt

/**
 * Trakt's two hosts. The API and the auth pages live on different domains,
 * so URLs are built per request against the matching base.
 */
data class TraktHosts(
    val api: String = "https://api.trakt.tv",
    val auth: String = "https://auth.trakt.tv",
) {
    fun apiUrl(path: String): String = api.trimEnd('/') + path

    fun authUrl(path: String): String = auth.trimEnd('/') + path
}
