package com.calrolia.tv.seerr

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import java.net.URL

/*
 * Seerr detection logic: candidate URLs, response validation, and identity
 * reading. The network lives in [SeerrProbe].
 */

/** The port Seerr is probed on. */
const val SEERR_DEFAULT_PORT = 5055

/** Status endpoint; its body reports the version. */
const val SEERR_STATUS_PATH = "/api/v1/status"

/** Public settings endpoint; its keys tell which product is answering. */
const val SEERR_PUBLIC_SETTINGS_PATH = "/api/v1/settings/public"

/** Fields present in Jellyseerr public settings but absent in Overseerr's. */
private val JELLYSEERR_ONLY_KEYS = setOf(
    "mediaServerType",
    "mediaServerLogin",
    "jellyfinServerName",
    "jellyfinExternalHost",
    "jellyfinForgotPasswordUrl",
    "discoverRegion",
    "streamingRegion",
    "hideBlocklisted",
    "enableSpecialEpisodes",
)

/** Keys both products carry; seeing one without any Jellyseerr-only key means Overseerr. */
private val SEERR_PUBLIC_SETTINGS_KEYS = setOf("initialized", "applicationTitle", "vapidPublic", "localLogin")

/**
 * Longer values are treated as absent rather than truncated.
 */
private const val MAX_VERSION_CHARS = 64
private const val MAX_TITLE_CHARS = 64

private val seerrJson = Json { ignoreUnknownKeys = true }

/**
 * The candidate URLs to try for a server whose Jellyfin base URL is
 * [jellyfinBaseUrl], https first when Jellyfin is itself https. Returns an
 * empty list unless the URL parses, has a host, and that host is on the home
 * network.
 */
fun seerrCandidates(
    jellyfinBaseUrl: String?,
    isHomeNetworkUrl: (String) -> Boolean,
): List<String> {
    val raw = jellyfinBaseUrl?.trim().orEmpty()
    if (raw.isEmpty()) return emptyList()

    // Only a home-network host gets a port guess.
    if (!isHomeNetworkUrl(raw)) return emptyList()

    // The home-network predicate above is given the whole trimmed URL, not just the parsed host.
    val jf = runCatching { URL(raw) }.getOrNull() ?: return emptyList()
    // A URL without a host, such as a file URL, gives no candidates.
    val host = jf.host?.trim()?.takeIf { it.isNotBlank() } ?: return emptyList()
    // An IPv6 literal needs brackets in the URL.
    val bracketed = if (host.contains(':') && !host.startsWith("[")) "[$host]" else host

    // https first (only when Jellyfin is itself https), http fallback.
    val schemes = if (jf.protocol.equals("https", ignoreCase = true)) {
        listOf("https", "http")
    } else {
        listOf("http")
    }
    return schemes.map { "$it://$bracketed:$SEERR_DEFAULT_PORT" }.distinct()
}

/**
 * The version from a status probe body, or null when it does not look like
 * Seerr's status response: requires a string `version`, a string `commitTag`,
 * and a boolean `restartRequired`.
 */
fun seerrVersionOrNull(statusBody: String?): String? {
    val obj = parseObject(statusBody) ?: return null
    // A version sent as a JSON number is rejected, not converted.
    val version = (obj["version"] as? JsonPrimitive)
        ?.takeIf { it.isString }
        ?.contentOrNull
        ?.trim()
        ?.takeIf { it.isNotBlank() && it.length <= MAX_VERSION_CHARS }
        ?: return null
    // commitTag may be blank; it only has to be a string.
    if ((obj["commitTag"] as? JsonPrimitive)?.isString != true) return null
    val restartRequired = obj["restartRequired"] as? JsonPrimitive ?: return null
    // A quoted "true" would still parse as a boolean, so strings are excluded explicitly.
    if (restartRequired.isString || restartRequired.booleanOrNull == null) return null
    return version
}

/**
 * The product and title from a public-settings probe body. A body that is not
 * Seerr's at all yields [SeerrProduct.UNKNOWN].
 */
fun seerrIdentity(publicSettingsBody: String?): SeerrIdentity {
    // A null, blank, malformed or non-object body.
    val obj = parseObject(publicSettingsBody) ?: return SeerrIdentity(SeerrProduct.UNKNOWN, null)
    val title = (obj["applicationTitle"] as? JsonPrimitive)
        ?.takeIf { it.isString }
        ?.contentOrNull
        ?.trim()
        ?.takeIf { it.isNotBlank() && it.length <= MAX_TITLE_CHARS }
    // Jellyseerr-only keys are checked first because Jellyseerr also carries the shared keys. The
    // title is kept even when the product is unknown.
    val product = when {
        JELLYSEERR_ONLY_KEYS.any { it in obj } -> SeerrProduct.JELLYSEERR
        SEERR_PUBLIC_SETTINGS_KEYS.any { it in obj } -> SeerrProduct.OVERSEERR
        else -> SeerrProduct.UNKNOWN
    }
    return SeerrIdentity(product, title)
}

/**
 * Build the detected record from the probed base URL, its version and identity;
 * the title falls back to the product's display name.
 */
fun seerrService(baseUrl: String, version: String, identity: SeerrIdentity): SeerrService {
    val base = baseUrl.trimEnd('/')
    return SeerrService(
        baseUrl = base,
        product = identity.product,
        version = version,
        name = identity.title ?: identity.product.displayName,
    )
}

private fun parseObject(body: String?): JsonObject? {
    val text = body?.trim().orEmpty()
    if (text.isEmpty()) return null
    // Both a parse error and a non-object root, such as an array, give null.
    return runCatching { seerrJson.parseToJsonElement(text) as? JsonObject }.getOrNull()
}
