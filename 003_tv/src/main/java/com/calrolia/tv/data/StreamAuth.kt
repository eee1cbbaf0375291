package com.calrolia.tv.data

/** Name of the header that carries the MediaBrowser authorization value. */
const val AUTHORIZATION_HEADER_NAME: String = "Authorization"

/** Emby's token header. */
const val EMBY_TOKEN_HEADER_NAME: String = "X-Emby-Token"

/** Jellyfin's Authorization header value: `MediaBrowser Token="<t>"`. */
fun mediaBrowserTokenAuthorization(token: String): String = "MediaBrowser Token=\"$token\""

/**
 * Entries must stay lowercase, because query names are trimmed and lowercased before they are
 * looked up here.
 */
private val CredentialQueryNames: Set<String> = setOf(
    "api_key", "apikey", "api-key",
    "token", "access_token", "accesstoken", "access-token",
    "x-emby-token", "x-mediabrowser-token", "x-plex-token",
)

/**
 * `scheme://host[:port]` of a URL, lowercased, with any user info dropped.
 * Null when the URL has no scheme or an empty authority.
 */
fun originOf(url: String): String? {
    val schemeEnd = url.indexOf("://")
    if (schemeEnd <= 0) return null
    val authorityStart = schemeEnd + 3
    if (authorityStart >= url.length) return null
    val authorityEnd = url.indexOfAny(charArrayOf('/', '?', '#'), authorityStart)
        .let { if (it < 0) url.length else it }
    val authority = url.substring(authorityStart, authorityEnd)
    if (authority.isEmpty()) return null
    val host = authority.substringAfterLast('@')
    if (host.isEmpty()) return null
    return "${url.substring(0, schemeEnd)}://$host".lowercase()
}

/**
 * The auth headers for a *request URL*, given the stream URL and its auth
 * headers: the headers when both URLs share an origin, otherwise none.
 */
fun headersForSameOrigin(
    requestUrl: String,
    streamUrl: String,
    headers: Map<String, String>,
): Map<String, String> {
    if (headers.isEmpty()) return emptyMap()
    val streamOrigin = originOf(streamUrl) ?: return emptyMap()
    val requestOrigin = originOf(requestUrl) ?: return emptyMap()
    return if (requestOrigin == streamOrigin) headers else emptyMap()
}

/**
 * The URL with stream-credential query parameters removed; parameters with
 * an empty name are dropped as well.
 */
fun stripUrlCredentials(url: String): String {
    val queryStart = url.indexOf('?')
    if (queryStart < 0) return url
    val fragmentStart = url.indexOf('#', queryStart)
    val queryEnd = if (fragmentStart >= 0) fragmentStart else url.length
    val params = url.substring(queryStart + 1, queryEnd).split('&')
    val kept = params.filter { param ->
        val name = param.substringBefore('=').trim().lowercase()
        name.isNotEmpty() && name !in CredentialQueryNames
    }
    val base = url.substring(0, queryStart)
    val fragment = if (fragmentStart >= 0) url.substring(fragmentStart) else ""
    // When no parameter is left, the '?' goes too: "a?api_key=x#f" becomes "a#f".
    return if (kept.isEmpty()) base + fragment else base + "?" + kept.joinToString("&") + fragment
}

/** True when [stripUrlCredentials] changes the URL. */
fun urlCarriesCredential(url: String): Boolean = url != stripUrlCredentials(url)

/** The `Token="<t>"` value inside an Authorization header, when present. */
fun tokenInAuthHeaders(headers: Map<String, String>): String? {
    val auth = headers.entries.firstOrNull { it.key.equals("Authorization", ignoreCase = true) }?.value
        ?: return null
    val match = QuotedTokenField.find(auth) ?: return null
    return match.groupValues[1].ifEmpty { null }
}

/**
 * The \b stops names that merely end in "token" from matching, and only a quoted value is read.
 */
private val QuotedTokenField = Regex("""\bToken\s*=\s*"([^"]*)"""", RegexOption.IGNORE_CASE)
