package com.calrolia.tv.data

import com.calrolia.tv.server.ServerIdentity
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

/**
 * Keeps the recorded media-server identity current against its own public info.
 *
 * `GET /System/Info/Public` answers with the server's `ProductName`, `ServerName` and `Version`
 * without any login. When that server is a Calrolia server, this probe also reads its Calrolia release
 * string from the authenticated `GET /System/Info`, using the stored session's access token
 * (`AppPrefs.connection()`); before sign-in only the public document is consulted.
 */
class ServerIdentityProbe(
    private val prefs: AppPrefs,
    private val log: (String) -> Unit = {},
) {
    /**
     * Fetches `{serverUrl}/System/Info/Public` (and, for a Calrolia server, `{serverUrl}/System/Info`)
     * and persists the result via [remember]. Returns the identity parsed from this fetch, keeping the
     * stored `calroliaVersion` when none was read, or the stored identity when the server URL is blank
     * or the endpoint can't be reached or parsed.
     */
    suspend fun refresh(
        serverUrl: String?,
        openConnection: (URL) -> URLConnection = { it.openConnection() },
    ): ServerIdentity? {
        val previous = prefs.serverIdentity()
        val base = serverUrl?.trim()?.takeIf { it.isNotEmpty() }?.trimEnd('/') ?: return previous
        val publicUrl = runCatching { URL("$base/System/Info/Public") }.getOrNull() ?: return previous
        val publicBody = fetch(publicUrl, token = null, openConnection = openConnection)
            ?: return previous
        // An unreadable public document persists nothing and returns the stored identity.
        val consulted = parse(publicBody) ?: return previous

        // The authenticated endpoint is only consulted for a Calrolia server.
        val calroliaVersion = if (isCalroliaServer(consulted)) {
            calroliaVersionOrNull(base, openConnection)
        } else {
            null
        }

        // When the authenticated read yields nothing, the stored calroliaVersion is kept, so a
        // failed or signed-out probe never clears it; a read "1.4" replaces a stored "1.3".
        val identity = consulted.copy(calroliaVersion = calroliaVersion ?: previous.calroliaVersion)
        // The Calrolia version is compared and written only when this fetch actually read one.
        remember(identity, alsoWriteCalroliaVersion = calroliaVersion != null)
        return identity
    }

    /**
     * Persists [identity] via [AppPrefs.saveServerIdentity] when it differs from the stored identity in
     * product name, server name or wire version, or, when [alsoWriteCalroliaVersion] is set, in
     * `calroliaVersion`. When it is not set, `calroliaVersion` is left out of the comparison and the save
     * is told so.
     */
    suspend fun remember(identity: ServerIdentity, alsoWriteCalroliaVersion: Boolean = false) {
        val previous = prefs.serverIdentity()
        val changed = previous.productName != identity.productName ||
            previous.serverName != identity.serverName ||
            previous.wireVersion != identity.wireVersion ||
            (alsoWriteCalroliaVersion && previous.calroliaVersion != identity.calroliaVersion)
        // An unchanged identity causes no write and no log line.
        if (!changed) return

        // The flag is inverted: true tells the save that calroliaVersion was not read and should be
        // left out.
        prefs.saveServerIdentity(identity, !alsoWriteCalroliaVersion)
        log("media server identity updated from its own public info")
    }

    /**
     * Reads `CalroliaVersion` out of `GET {base}/System/Info`, authorized with the stored session's
     * access token. Returns null, rather than throwing, when there is no session yet, when the request
     * fails, when the body isn't a JSON object, or when the field is absent.
     */
    private suspend fun calroliaVersionOrNull(
        base: String,
        openConnection: (URL) -> URLConnection,
    ): String? {
        // A failure reading the stored connection is treated the same as having no session.
        val accessToken = runCatching { prefs.connection()?.accessToken }.getOrNull()
        if (accessToken.isNullOrEmpty()) return null
        val url = runCatching { URL("$base/System/Info") }.getOrNull() ?: return null
        val body = fetch(
            url = url,
            token = accessToken,
            openConnection = openConnection,
        ) ?: return null
        val obj = runCatching { JSON.parseToJsonElement(body).jsonObject }.getOrNull() ?: return null
        return obj.field(CALROLIA_VERSION_FIELD)
    }

    /** The response body on 2xx, else null; never throws. */
    private fun fetch(
        url: URL,
        token: String?,
        openConnection: (URL) -> URLConnection,
    ): String? {
        return runCatching {
            // A non-HTTP connection fails this cast; runCatching turns that into null.
            val connection = openConnection(url) as HttpURLConnection
            connection.connectTimeout = PROBE_TIMEOUT_MS
            connection.readTimeout = PROBE_TIMEOUT_MS
            connection.requestMethod = "GET"
            // A 3xx response is not followed and falls outside 2xx, so it yields null, and the
            // Authorization header is never re-sent to a redirect target.
            connection.instanceFollowRedirects = false
            if (token != null) {
                connection.setRequestProperty("Authorization", mediaBrowserTokenAuthorization(token))
            }
            try {
                val code = connection.responseCode
                // Returning here still runs the finally block, so the connection is always
                // disconnected.
                if (code !in 200..299) return@runCatching null
                connection.inputStream.bufferedReader().use { it.readText() }
            } finally {
                connection.disconnect()
            }
        }.getOrNull()
    }

    companion object {
        /**
         * This applies separately to connecting and to each read, so a single request can wait
         * longer than 1.5 s.
         */
        private const val PROBE_TIMEOUT_MS = 1_500

        /**
         * Calrolia's own field in the `/System/Info` document. Read from the authenticated endpoint,
         * not the public one.
         */
        const val CALROLIA_VERSION_FIELD = "CalroliaVersion"

        private val JSON = Json {
            ignoreUnknownKeys = true
        }

        /**
         * The identity document [body] names, or null when it isn't a readable JSON object or names no
         * identity field at all.
         */
        fun parse(body: String): ServerIdentity? {
            val obj = runCatching { JSON.parseToJsonElement(body).jsonObject }.getOrNull() ?: return null
            return ServerIdentity(
                productName = obj.field("ProductName"),
                serverName = obj.field("ServerName"),
                wireVersion = obj.field("Version"),
            ).takeIf { !it.isEmpty }
        }

        /** Whether the identity's `ProductName` is `CalroliaServer`. */
        fun isCalroliaServer(identity: ServerIdentity): Boolean =
            // Trimmed and compared ignoring case.
            identity.productName?.trim().equals("CalroliaServer", ignoreCase = true)

        /**
         * Key matching ignores case, so "version" matches "Version"; a null, non-primitive, blank
         * or whitespace-only value gives null.
         */
        private fun JsonObject.field(name: String): String? =
            // First entry whose key matches ignoring case, as trimmed, non-empty primitive content.
            (entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value as? JsonPrimitive)
                ?.contentOrNull
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
    }
}
