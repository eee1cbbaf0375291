package com.calrolia.tv.trakt

/**
 * Per-request headers for Trakt calls. The user agent and version come in
 * as parameters.
 */
object TraktHeaders {
    const val CONTENT_TYPE = "Content-Type"
    const val USER_AGENT = "User-Agent"
    const val API_KEY = "trakt-api-key"
    const val API_VERSION = "trakt-api-version"
    const val AUTHORIZATION = "Authorization"

    /**
     * Value of the trakt-api-version header, sent on every request that of() builds.
     */
    const val VERSION = "2"
    const val JSON = "application/json"

    fun userAgent(clientVersion: String): String = "Calrolia/$clientVersion (+https://tvclient.example)"

    /**
     * Every request carries the JSON content type, the user agent, and the
     * api-key + version pair. Without [accessToken] the map simply lacks
     * the Authorization entry.
     */
    fun of(app: TraktApp, accessToken: String? = null): Map<String, String> = buildMap {
        put(CONTENT_TYPE, JSON)
        put(USER_AGENT, userAgent(app.clientVersion))
        // The app's client id is the value of the trakt-api-key header.
        put(API_KEY, app.clientId)
        put(API_VERSION, VERSION)
        // A null token omits Authorization entirely; any other token is sent with the Bearer
        // scheme.
        if (accessToken != null) put(AUTHORIZATION, "Bearer $accessToken")
    }
}
