package com.calrolia.tv.source.jellyfin

import java.util.Locale
import kotlinx.serialization.json.Json
import org.jellyfin.sdk.model.api.ServerDiscoveryInfo

/**
 * LAN discovery of Jellyfin servers via the "auto-discovery" UDP broadcast:
 * send [DISCOVERY_MESSAGE] as a UDP broadcast on [DISCOVERY_PORT]; each server replies with a
 * [ServerDiscoveryInfo] JSON datagram.
 */
const val DISCOVERY_MESSAGE = "who is JellyfinServer?"
const val DISCOVERY_PORT = 7359

/**
 * Unknown fields in a reply are ignored rather than failing the decode.
 */
private val discoveryJson = Json { ignoreUnknownKeys = true }

/** Decode a server's reply into a [ServerDiscoveryInfo], null if it isn't a valid reply. */
fun parseDiscoveryReply(text: String): ServerDiscoveryInfo? =
    runCatching { discoveryJson.decodeFromString(ServerDiscoveryInfo.serializer(), text) }.getOrNull()

// Jellyfin's default HTTP port, and the host grammar we accept for an advertised address.
const val DEFAULT_JELLYFIN_PORT = 8096
private val HOST_PATTERN = Regex("^[A-Za-z0-9._-]+$")

/**
 * Parse a UDP-advertised address into `(scheme, host, port, path)`, or null when it isn't a
 * usable Jellyfin base. Accepts an optional `http://`/`https://` prefix (host alone defaults to
 * `http://:8096`, `https://` alone to port 443), rejects an out-of-range or non-numeric port, and
 * rejects unbracketed hosts that fail the [HOST_PATTERN]. A bracketed `[v6]` address keeps its colons.
 */
fun parseDiscoveredAddress(raw: String): DiscoveredAddress? {
    val t = raw.trim()
    if (t.isEmpty()) return null
    val lower = t.lowercase()
    val scheme = when {
        lower.startsWith("http://") -> "http://"
        lower.startsWith("https://") -> "https://"
        else -> null // bare host → http
    }
    // The scheme is matched case-insensitively, but the host and path keep their original case.
    val rest = if (scheme == null) t else t.substring(scheme.length)
    if (rest.isEmpty()) return null
    val slash = rest.indexOf('/')
    val authority = if (slash < 0) rest else rest.substring(0, slash)
    val path = if (slash < 0) "" else rest.substring(slash).trimEnd('/')

    val host: String
    val portPart: String?
    if (authority.startsWith("[")) {
        val close = authority.indexOf(']')
        if (close < 0) return null
        host = authority.substring(1, close)
        // For "[::1]:8920" the host is "::1" and portPart is "8920". Any non-numeric text after
        // ']' is rejected when the port is parsed.
        portPart = authority.substring(close + 1).removePrefix(":").ifEmpty { null }
    } else {
        // The last colon splits off the port. An unbracketed IPv6 host such as "fe80::1" keeps a
        // colon in the host, fails HOST_PATTERN and is rejected.
        val colon = authority.lastIndexOf(':')
        host = if (colon < 0) authority else authority.substring(0, colon)
        portPart = if (colon < 0) null else authority.substring(colon + 1).ifEmpty { null }
        if (!HOST_PATTERN.matches(host)) return null
    }
    // An empty host can only reach this check from a bracketed "[]".
    if (host.isBlank()) return null
    val port = if (portPart == null) {
        if (scheme == "https://") 443 else DEFAULT_JELLYFIN_PORT
    } else {
        val p = portPart.toIntOrNull() ?: return null
        if (p !in 1..65535) return null
        p
    }
    return DiscoveredAddress(scheme ?: "http://", host, port, path)
}

/**
 * Route a discovery reply to the address the user can actually reach. Servers behind Docker /
 * a reverse proxy often *advertise* an unroutable host (`localhost`, `0.0.0.0`, loopback or
 * link-local) that only works from the server machine, while the sender IP of the matching UDP
 * datagram is the LAN address the TV can dial.
 *
 * An unusable (or unparseable) advertised host is replaced by [sourceIp], keeping the advertised
 * scheme, port and path. A usable advertised host is kept when it equals [sourceIp] or answers
 * [reachable]; otherwise [sourceIp] is used if it answers on the advertised port, and the advertised
 * address is returned if neither answers.
 *
 * [reachable] is the liveness probe, injected so the logic stays pure. A blank [sourceIp] returns
 * the advertised address unchanged.
 */
fun resolveDiscoveredAddress(
    advertised: String,
    sourceIp: String,
    reachable: (host: String, port: Int) -> Boolean,
): String {
    if (sourceIp.isBlank()) return advertised
    val adv = parseDiscoveredAddress(advertised)
    // An unparseable advertisement falls back to http on 8096 with an empty path.
    val scheme = adv?.scheme ?: "http://"
    val port = adv?.port ?: DEFAULT_JELLYFIN_PORT
    val path = adv?.path ?: ""
    val fallback = DiscoveredAddress(scheme, sourceIp, port, path).render()
    if (adv != null && !isUnusableHost(adv.host)) {
        // A match skips both probes.
        if (adv.host.equals(sourceIp, ignoreCase = true)) return advertised
        // The advertised host is probed first, so a reachable advertised name wins over the source
        // IP.
        if (reachable(adv.host, adv.port)) return advertised
        return if (reachable(sourceIp, adv.port)) fallback else advertised
    }
    return fallback
}

/** Hosts that can't be dialed from another device — localhost, wildcards, loopback or link-local. */
private fun isUnusableHost(host: String): Boolean {
    // Brackets are stripped so that "[::1]" matches the IPv6 loopback check.
    val h = host.trim().lowercase(Locale.ROOT).removeSurrounding("[", "]")
    return when {
        h.isEmpty() -> true
        h == "localhost" -> true
        h == "0.0.0.0" || h == "::" || h == "::1" -> true
        h.startsWith("127.") -> true          // IPv4 loopback
        h.startsWith("169.254.") -> true      // IPv4 link-local
        // Private ranges ("172." / "10." / "192.168.") are deliberately not treated as unusable.
        else -> false
    }
}
