package com.calrolia.tv.data

import com.calrolia.tv.server.ServerCapabilities
import com.calrolia.tv.source.BackendKind
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection

/**
 * Quickly checks whether a server URL reaches THE household's home server,
 * not merely some server.
 *
 * The check is anonymous (/System/Info/Public needs no token), and every
 * request is capped by short connect and read timeouts so it fails fast
 * off-network.
 *
 * When the answering server's Id has *changed*, the home is not lost: if the
 * machine still honours the stored token, the home is proven by that token
 * round-trip instead, and the new id is re-learned on the spot.
 */
class HomeServerProbe(
    private val prefs: AppPrefs,
    private val log: (String) -> Unit = {},
) {

    private val json = Json { ignoreUnknownKeys = true }

    suspend fun reachesHome(
        serverUrl: String,
        openConnection: (URL) -> URLConnection = { it.openConnection() },
    ): Boolean {
        val probeUrl = runCatching { URL("${serverUrl.trimEnd('/')}/System/Info/Public") }
            .getOrNull() ?: return false

        val expectedId = prefs.serverId()
        // The kind of the server we last signed in to, so a drift verdict can be
        // required to come from a server of the *same kind*; null when nothing
        // is stored.
        val storedKind = prefs.connection()?.backendKind

        repeat(PROBE_ATTEMPTS) {
            // A null here means no usable answer (connection failure, non-2xx status or an
            // unreadable body), so only that case uses the retry. Any parsed answer ends the loop
            // on this attempt.
            val body = fetchBody(probeUrl, openConnection) ?: return@repeat

            // first is the body text and second the capabilities header, both from the same
            // response.
            when (val verdict = classify(body.first, expectedId, storedKind)) {
                Verdict.Home -> {
                    // Keep the stored identity fresh while we know we are home.
                    rememberIdentity(body.first, body.second)
                    return true
                }
                // A definite answer from another server is not retried, because a second attempt
                // would get the same reply.
                Verdict.NotHome -> return false
                is Verdict.Drift -> {
                    // Same kind of machine, different Id. Prove it holds our
                    // token; if it does, the stored id is re-learned.
                    val healed = selfHeal(serverUrl, verdict.probedId, openConnection)
                    // After a heal, refresh the stored identity and capability
                    // set from this same answer.
                    if (healed) rememberIdentity(body.first, body.second)
                    return healed
                }
            }
        }
        return false
    }

    /**
     * Parse + store the identity and capability set off a validated home
     * answer. Parsing and storing the identity is guarded; the capability
     * header is parsed by [ServerCapabilities.parse] and stored afterwards.
     */
    private suspend fun rememberIdentity(body: String, capabilitiesHeader: String?) {
        // A failure to parse or store the identity is swallowed, so a proven home still returns
        // true. The capabilities are stored either way.
        runCatching { ServerIdentityProbe.parse(body)?.let { ServerIdentityProbe(prefs, log).remember(it) } }
        ServerIdentityProbe.rememberCapabilities(prefs, ServerCapabilities.parse(capabilitiesHeader))
    }

    internal sealed interface Verdict {
        /** The answering server is the one we signed in to. */
        data object Home : Verdict
        /** A different network / server. */
        data object NotHome : Verdict
        /**
         * Almost certainly the same server, but its identity changed.
         * [probedId] is what the server reports now.
         */
        data class Drift(val probedId: String) : Verdict
    }

    /**
     * Pure classification of an answering body, so the whole decision tree is
     * unit-testable without a socket.
     *
     * [kind] is the backend of the server we last signed in to. It is consulted
     * only when [expectedId] disagrees: then the *family* of the answering
     * machine, told apart by [driftIsPlausible], must match too before a drift
     * is reported. Same-id is the fast path and answers immediately.
     */
    internal fun classify(
        body: String,
        expectedId: String?,
        kind: BackendKind?,
    ): Verdict {
        val obj = runCatching { json.parseToJsonElement(body).jsonObject }.getOrNull()
            ?: return Verdict.NotHome
        // An answer with a missing or blank Id can never count as home, even on first sign-in.
        val probedId = field(obj, "Id")?.takeIf(String::isNotBlank) ?: return Verdict.NotHome

        return when {
            // Nothing signed in before, so any reachable server is fine, as long
            // as the answer has System/Info/Public's own shape.
            expectedId == null ->
                if (has(obj, "Version") &&
                    (field(obj, "ProductName")?.contains("Jellyfin", ignoreCase = true) == true
                        || field(obj, "ServerName")?.isNotBlank() == true)
                ) Verdict.Home else Verdict.NotHome

            // An exact, case-sensitive match. Any difference in case or spacing goes down the
            // drift path.
            probedId == expectedId -> Verdict.Home

            // Ids differ. Vouch for a self-heal only when this answering machine
            // looks like the same family of server we last signed in to.
            !driftIsPlausible(obj, kind) -> {
                log("home server id drifted, but the answering machine does not look like this household's server - refusing the self-heal")
                Verdict.NotHome
            }
            else -> Verdict.Drift(probedId)
        }
    }

    /**
     * True when the answering machine looks like the *same family* of home
     * server we last signed in to, so a drifted Id is still safe to heal via a
     * live token round-trip.
     *
     * The family decides which response is plausible:
     *  - `PLEX` never heals a drifted id.
     *  - `JELLYFIN` and a `null` kind accept a Jellyfin `ProductName` or a
     *    non-blank `ServerName`.
     *  - `EMBY` requires a non-blank `ServerName` and refuses a Jellyfin
     *    `ProductName`.
     */
    private fun driftIsPlausible(obj: JsonObject, kind: BackendKind?): Boolean {
        // A real server answer carries a Version.
        if (!has(obj, "Version")) return false
        val jellyfinProduct = field(obj, "ProductName")?.contains("Jellyfin", ignoreCase = true) == true
        val named = field(obj, "ServerName")?.isNotBlank() == true
        return when (kind) {
            // A drifted id from a PLEX sign-in is always refused here, whatever the answer
            // contains.
            BackendKind.PLEX -> false
            null, BackendKind.JELLYFIN -> jellyfinProduct || named
            BackendKind.EMBY -> named && !jellyfinProduct
        }
    }

    // Keys are matched case-insensitively, taking the first match. Object, array or JSON null
    // values give null, so they count as absent.
    private fun field(obj: JsonObject, name: String): String? =
        obj.entries.firstOrNull { it.key.equals(name, true) }?.let { (it.value as? JsonPrimitive)?.contentOrNull }

    private fun has(obj: JsonObject, name: String): Boolean =
        obj.keys.any { it.equals(name, true) }

    /**
     * Candidate drifted server: verify it still honours our token (proving it
     * is the same install), then re-learn its id. Never returns true unless an
     * authenticated call against that server succeeded.
     */
    private suspend fun selfHeal(
        serverUrl: String,
        probedId: String,
        openConnection: (URL) -> URLConnection,
    ): Boolean {
        val connection = prefs.connection() ?: return false
        // Without a non-empty token there is nothing to prove the install with, so a drift is
        // never healed.
        val accessToken = connection.accessToken.takeIf(String::isNotEmpty) ?: return false

        val challenge = runCatching { URL("${serverUrl.trimEnd('/')}${whoAmIPath(connection)}") }
            .getOrNull() ?: return false

        val authenticates = runCatching {
            // A non-HTTP connection fails this cast and is caught below as not authenticated.
            val conn = openConnection(challenge) as HttpURLConnection
            conn.connectTimeout = PROBE_TIMEOUT_MS
            conn.readTimeout = PROBE_TIMEOUT_MS
            conn.requestMethod = "GET"
            // Redirects are not followed, so the token is never sent on to
            // another host; a redirect answer does not count as authenticated.
            conn.instanceFollowRedirects = false
            setTokenHeader(conn, connection, accessToken)
            try {
                // Because redirects are off, a 3xx reply falls outside this range and counts as a
                // failure.
                conn.responseCode in 200..299
            } finally {
                conn.disconnect()
            }
        }.getOrDefault(false)

        if (!authenticates) return false

        // The new id is saved only after a 2xx from the authenticated call. reachesHome then
        // refreshes the rest of the identity.
        prefs.saveServerId(probedId)
        log("home server id drifted; token still authenticates (same install) - re-learned id")
        return true
    }

    // An authenticated call the stored token can answer: Emby by the stored
    // user id, every other backend via /Users/Me.
    private fun whoAmIPath(stored: StoredConnection): String = when (stored.backendKind) {
        // The stored userId is inserted as-is into the path.
        BackendKind.EMBY -> "/Users/${stored.userId}"
        else -> "/Users/Me"
    }

    /**
     * Emby gets the token in `X-Emby-Token`; every other backend gets it in a
     * MediaBrowser `Authorization` header.
     */
    private fun setTokenHeader(
        conn: HttpURLConnection,
        stored: StoredConnection,
        accessToken: String,
    ) {
        if (stored.backendKind == BackendKind.EMBY) {
            conn.setRequestProperty("X-Emby-Token", accessToken)
        } else {
            conn.setRequestProperty("Authorization", mediaBrowserTokenAuthorization(accessToken))
        }
    }

    /** Body + the capabilities header, threaded together so the header is
     *  read off the connection that proved it is home. */
    private fun fetchBody(url: URL, openConnection: (URL) -> URLConnection): Pair<String, String?>? =
        runCatching {
        val conn = openConnection(url) as HttpURLConnection
        conn.connectTimeout = PROBE_TIMEOUT_MS
        conn.readTimeout = PROBE_TIMEOUT_MS
        conn.requestMethod = "GET"
        // A 3xx answer is non-2xx, so it yields null and takes the retry path.
        conn.instanceFollowRedirects = false
        try {
            if (conn.responseCode !in 200..299) {
                null
            } else {
                // The body is read as UTF-8 and the header comes from this same connection before
                // disconnect.
                conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() } to
                    conn.getHeaderField("X-Calrolia-Capabilities")
            }
        } finally {
            conn.disconnect()
        }
        }.getOrNull()

    /**
     * True when [serverUrl] points at a *private* address: a local host name,
     * a private, loopback or link-local IPv4 address, or an IPv6 loopback,
     * unique-local or link-local address.
     */
    fun isPrivateHost(serverUrl: String): Boolean {
        // The host is lowercased, so the suffix checks and the IPv6 prefix checks ignore case. A
        // URL that cannot be parsed is treated as not private.
        val host = runCatching { URL(serverUrl).host }.getOrNull()?.lowercase() ?: return false
        if (host == "localhost" || host.endsWith(".local") || host.endsWith(".lan") ||
            host.endsWith(".home") || host.endsWith(".internal")
        ) return true
        val v4 = host.split(".").map { it.toIntOrNull() }
        if (v4.size == 4 && v4.all { it != null && it in 0..255 }) {
            // Only the first two octets decide. For example, 172.15.x.x is outside 16..31 and is
            // rejected.
            val (a, b) = v4[0]!! to v4[1]!!
            return a == 10 ||
                (a == 172 && b in 16..31) ||
                (a == 192 && b == 168) ||
                a == 127 ||
                (a == 169 && b == 254)
        }
        // The host of an IPv6 URL may carry brackets, as in "[::1]", so they are stripped before
        // comparing.
        val v6 = host.removeSurrounding("[", "]")
        // A host with no colon is neither a listed name, a dotted IPv4 address nor IPv6, so it is
        // treated as public.
        if (!v6.contains(":")) return false
        return v6 == "::1" ||
            v6.startsWith("fd") ||   // unique-local
            v6.startsWith("fc") ||   // unique-local
            v6.startsWith("fe80")    // link-local
    }

    private companion object {
        /**
         * This caps the connect wait and each blocking read. One probe attempt therefore waits
         * about 1.5 s to connect, and a drift heal adds its own request under the same caps.
         */
        const val PROBE_TIMEOUT_MS = 1500

        // One retry covers a single dropped attempt; each attempt is still
        // capped by PROBE_TIMEOUT_MS.
        const val PROBE_ATTEMPTS = 2
    }
}
