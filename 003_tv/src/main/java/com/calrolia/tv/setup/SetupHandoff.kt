package com.calrolia.tv.setup

import java.security.SecureRandom
import kotlin.random.Random
import kotlin.random.asKotlinRandom

/**
 * Setup handoff: mints and parses links of the form
 * `https://<HOST><PATH>#<route>.<nonce>`.
 *
 * The route is checked against a closed allow-list and the nonce against a
 * fixed length and alphabet, so an unknown route or a malformed nonce yields
 * no link rather than an unexpected one.
 */
object SetupHandoff {

    /** The authority a handoff link resolves against. */
    const val HOST = "handoff.example"

    /** The path a handoff link carries. */
    const val PATH = "/setup"

    /** The address shown on screen: host and path, without the scheme. */
    const val DISPLAY_LINK = "handoff.example/setup"

    private const val SCHEME = "https://"

    /** The allow-listed routes. */
    const val ROUTE_NEW_SERVER = "new-server"
    const val ROUTE_ANYWHERE = "anywhere"

    val ROUTES: List<String> = listOf(ROUTE_NEW_SERVER, ROUTE_ANYWHERE)

    const val NONCE_LENGTH = 10

    /** Lower-case letters and digits without the look-alikes l, o, 0 and 1. */
    const val NONCE_ALPHABET = "abcdefghijkmnpqrstuvwxyz23456789"

    /** Mint a fresh nonce. Callers may supply [random] to make the result deterministic. */
    fun mintNonce(random: Random = SecureRandom().asKotlinRandom()): String =
        buildString {
            repeat(NONCE_LENGTH) {
                // The alphabet has 32 characters, so ten draws give 32^10 = 2^50 possible nonces.
                append(NONCE_ALPHABET[random.nextInt(NONCE_ALPHABET.length)])
            }
        }

    /**
     * A well-formed handoff link, or null for a route off the allow-list or a
     * nonce of the wrong length or with characters outside [NONCE_ALPHABET].
     */
    fun link(route: String, nonce: String): String? {
        if (route !in ROUTES) return null
        if (nonce.length != NONCE_LENGTH || nonce.any { it !in NONCE_ALPHABET }) return null
        return "$SCHEME$HOST$PATH#$route.$nonce"
    }

    /**
     * Never null in practice, since a minted nonce always passes the check in link.
     */
    fun newServerLink(random: Random = SecureRandom().asKotlinRandom()): String? =
        link(ROUTE_NEW_SERVER, mintNonce(random))

    fun anywhereLink(random: Random = SecureRandom().asKotlinRandom()): String? =
        link(ROUTE_ANYWHERE, mintNonce(random))

    /** A parsed handoff link. */
    data class Handoff(val route: String, val nonce: String)

    /** Parses a link produced by [link], or returns null if it is not one. */
    fun parse(link: String): Handoff? {
        // The match is exact and case-sensitive, so only links in the form link builds parse.
        val prefix = SCHEME + HOST + PATH + "#"
        if (!link.startsWith(prefix)) return null
        val fragment = link.removePrefix(prefix)
        val dot = fragment.indexOf('.')
        // The first dot splits route from nonce, so a missing dot (-1) or an empty route (0) is
        // rejected, and any further dot lands in the nonce and fails the alphabet check.
        if (dot <= 0) return null
        val route = fragment.substring(0, dot)
        val nonce = fragment.substring(dot + 1)
        if (route !in ROUTES) return null
        if (nonce.length != NONCE_LENGTH || nonce.any { it !in NONCE_ALPHABET }) return null
        return Handoff(route, nonce)
    }
}
