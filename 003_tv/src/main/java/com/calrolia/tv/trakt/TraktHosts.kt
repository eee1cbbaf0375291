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

    companion object {
        /** The setting that points both hosts at one other address (the Trakt stand-in). */
        const val DEV_URL_PROPERTY: String = "debug.calrolia.trakt_url"

        /** Both hosts at the address [DEV_URL_PROPERTY] names, else Trakt's own. */
        fun fromSetting(): TraktHosts =
            System.getProperty(DEV_URL_PROPERTY)?.takeIf { it.isNotBlank() }?.let { TraktHosts(it, it) } ?: TraktHosts()
    }
}
