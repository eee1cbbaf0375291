package com.calrolia.tv.data

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import java.net.URLEncoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Network-dependent home-SERVER check (Android/JVM - `HttpURLConnection`).
 *
 * [log] is a `Log.i`-shaped sink and [reachesHome]'s `openConnection` isolates the
 * one HttpURLConnection-shaped seam, so both can be swapped out in tests.
 *
 * A server that merely reports an `Id` field is not trusted:
 *  - Strict Jellyfin signature: once an identity is pinned, public-info must
 *    report the SAME `Id`. Before anything is pinned, the body must look like
 *    real Jellyfin public-info (`Version` + `ProductName`/`ServerName`), not
 *    just an `Id`.
 *  - Credentialed re-proof on drift: when the home host is up but reports a
 *    different identity, the STORED token is replayed against `/Users/Me`.
 *    A 2xx answer re-learns the id via `saveServerId(probedId)`; anything else
 *    counts as not home.
 *
 * Worst case = [PROBE_ATTEMPTS] public-info polls plus at most one token-replay
 * re-proof, each with a [PROBE_TIMEOUT_MS] connect and read timeout.
 */
class HomeServerProbe(
    private val prefs: AppPrefs,
    private val log: (String) -> Unit = {},
) {
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * True iff [serverUrl] is the stored home SERVER. `/System/Info/Public` is
     * unauthenticated, so "some host answered with an Id" is NOT enough. Ordering:
     *  - identity NOT yet pinned → strict signature check, no replay.
     *  - pinned, public-info reports the SAME `Id` → true.
     *  - pinned, but the host reports a DIFFERENT `Id` → [selfHeal]: re-prove the stored
     *    token against this host's `/Users/Me` - 2xx re-learns the id,
     *    401/unreachable/no token → false.
     */
    suspend fun reachesHome(
        serverUrl: String,
        openConnection: (URL) -> URLConnection = { url -> url.openConnection() },
    ): Boolean {
        val publicInfo = runCatching { URL("${serverUrl.trimEnd('/')}/System/Info/Public") }
            .getOrNull() ?: return false
        val expectedId = prefs.serverId()
        repeat(PROBE_ATTEMPTS) {
            val body = fetchBody(publicInfo, openConnection) ?: return@repeat // transient/timeout/RST: retry
            return when (val verdict = classify(body, expectedId)) {
                Verdict.Home -> true
                Verdict.NotHome -> false
                is Verdict.Drift -> selfHeal(serverUrl, verdict.probedId, openConnection)
            }
        }
        return false // no poll answered: not home
    }

    private sealed interface Verdict {
        /** Strict match: the pinned Jellyfin id, or a strict Jellyfin signature. */
        data object Home : Verdict

        /** Host answered but is not the home server. */
        data object NotHome : Verdict

        /** The host answered with a different identity than the pinned one. */
        data class Drift(val probedId: String) : Verdict
    }

    private fun classify(body: String, expectedId: String?): Verdict {
        val obj = runCatching { json.parseToJsonElement(body).jsonObject }.getOrNull()
            ?: return Verdict.NotHome
        val probedId = obj["Id"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }
            ?: return Verdict.NotHome
        if (expectedId == null) {
            // Identity not yet pinned: fall back to a strict signature check so a
            // box that merely reports any Id is still refused.
            val signed = obj["Version"] != null &&
                (obj["ProductName"]?.jsonPrimitive?.contentOrNull
                    ?.contains("Jellyfin", ignoreCase = true) == true ||
                    obj["ServerName"]?.jsonPrimitive?.contentOrNull.isNullOrBlank().not())
            return if (signed) Verdict.Home else Verdict.NotHome
        }
        return if (probedId == expectedId) Verdict.Home else Verdict.Drift(probedId)
    }

    /**
     * The home host answered with a different identity. Replay the STORED token
     * against this host's `/Users/Me`: a 2xx re-proves the install and heals the
     * pin. Unreachable is treated exactly like 401: this probe only returns true
     * on a positive 2xx.
     */
    private suspend fun selfHeal(
        serverUrl: String,
        probedId: String,
        openConnection: (URL) -> URLConnection,
    ): Boolean {
        val token = prefs.connection()?.accessToken ?: return false
        val me = runCatching {
            URL("${serverUrl.trimEnd('/')}/Users/Me?api_key=${URLEncoder.encode(token, "UTF-8")}")
        }.getOrNull() ?: return false
        // A throw here must not escape reachesHome: any failure counts as not authenticated.
        val authenticated = try {
            (openConnection(me) as HttpURLConnection).run {
                connectTimeout = PROBE_TIMEOUT_MS
                readTimeout = PROBE_TIMEOUT_MS
                requestMethod = "GET"
                instanceFollowRedirects = false
                try {
                    responseCode in 200..299
                } finally {
                    disconnect()
                }
            }
        } catch (@Suppress("TooGenericExceptionCaught") e: Throwable) {
            false
        }
        if (!authenticated) return false
        // The stored token still authenticates: re-learn the id.
        prefs.saveServerId(probedId)
        log("home server id drifted; token still authenticates (same install) - re-learned id")
        return true
    }

    /** One public-info poll: null on any timeout/refusal/non-2xx; never throws. */
    private fun fetchBody(url: URL, openConnection: (URL) -> URLConnection): String? {
        return try {
            val conn = openConnection(url) as HttpURLConnection
            conn.connectTimeout = PROBE_TIMEOUT_MS
            conn.readTimeout = PROBE_TIMEOUT_MS
            conn.requestMethod = "GET"
            conn.instanceFollowRedirects = false
            try {
                if (conn.responseCode !in 200..299) null
                else conn.inputStream.bufferedReader().use { it.readText() }
            } finally {
                conn.disconnect()
            }
        } catch (@Suppress("TooGenericExceptionCaught") e: Throwable) {
            null // refused/reset/unreachable: "not home", not a crash
        }
    }

    /**
     * RFC1918/loopback/link-local host, or a local-only host name. Host-only:
     * port and scheme choices stay with the caller.
     */
    fun isPrivateHost(serverUrl: String): Boolean {
        val host = runCatching { URL(serverUrl).host }.getOrNull()?.lowercase() ?: return false
        if (host == "localhost" || host.endsWith(".local") || host.endsWith(".lan") ||
            host.endsWith(".home") || host.endsWith(".internal")
        ) return true
        val parts = host.split(".")
        if (parts.size == 4 && parts.all { it.toIntOrNull() in 0..255 }) {
            val (a, b) = parts[0].toInt() to parts[1].toInt()
            return a == 10 || (a == 172 && b in 16..31) || (a == 192 && b == 168) ||
                a == 127 || (a == 169 && b == 254)
        }
        // IPv6 literals (bracketed, as they appear in URLs): loopback ::1, ULA
        // fc00::/7, and link-local fe80::/10 - the RFC1918-v4 equivalents.
        val v6 = host.removeSurrounding("[", "]")
        if (v6.contains(":")) {
            return v6 == "::1" || v6.startsWith("fd") || v6.startsWith("fc") ||
                v6.startsWith("fe80")
        }
        return false
    }

    private companion object {
        /** Connect and read timeout of each probe request. */
        const val PROBE_TIMEOUT_MS = 1500

        /** One poll, one retry on a transient blip. */
        const val PROBE_ATTEMPTS = 2
    }
}
