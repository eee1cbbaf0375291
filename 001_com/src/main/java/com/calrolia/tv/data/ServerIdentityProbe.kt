package com.calrolia.tv.data

import com.calrolia.tv.server.ServerCapabilities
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
 * Resolves what media server is on the other end of the saved connection.
 *
 * The media server's public info carries `ProductName`, `ServerName` and `Version`; when it
 * announces `ProductName="CalroliaServer"`, a signed-in read of `System/Info` also yields
 * `CalroliaVersion`. Any other media server never gets that second request.
 *
 * Best-effort by design: every probe path degrades to "keep what is stored", and every
 * request is bounded by [PROBE_TIMEOUT_MS].
 */
class ServerIdentityProbe(
    private val prefs: AppPrefs,
    private val log: (String) -> Unit = {},
) {

    /**
     * Re-probe [serverUrl] and overwrite the stored identity. Returns what now stands.
     *
     * Every step degrades rather than throws: a null or malformed [serverUrl], or a fetch
     * that fails, returns the stored identity unchanged.
     *
     * @param openConnection opens the connection for a URL; defaults to [URL.openConnection].
     */
    suspend fun refresh(
        serverUrl: String?,
        openConnection: (URL) -> URLConnection = { it.openConnection() },
    ): ServerIdentity? {
        val stored = prefs.serverIdentity()
        val url = serverUrl?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?.trimEnd('/')
            ?: return stored
        // A malformed base URL throws here, and runCatching turns that into keeping the stored
        // identity.
        val publicUrl = runCatching { URL("$url/System/Info/Public") }.getOrNull()
            ?: return stored
        // Anonymous: this is what has to work before there is any reason to be signed in.
        val (body, capabilities) = fetch(publicUrl, token = null, openConnection) ?: return stored
        val identity = parse(body) ?: return stored
        // Capabilities are applied before the signed-in read, so a failed version read still
        // leaves them updated.
        rememberCapabilities(prefs, ServerCapabilities.parse(capabilities))
        val ours = isCalroliaServer(identity)
        val release = if (ours) {
            // Only our own server gets the signed-in read of its version.
            readCalroliaVersion(url, openConnection)
        } else {
            // Another media server's version is its build, not ours.
            null
        }
        // On our own server, keep the version an earlier probe found when this one could not read it.
        val resolved = identity.copy(
            calroliaVersion = if (ours) release ?: stored.calroliaVersion else null,
        )
        // A version actually read here, or the absence of one on another media server, takes part
        // in the comparison and the write.
        remember(resolved, alsoWriteCalroliaVersion = release != null || !ours)
        return resolved
    }

    /**
     * Remember [identity] as the current media server's, when it differs from what is stored.
     *
     * [alsoWriteCalroliaVersion] makes the Calrolia version part of the comparison and the write.
     */
    suspend fun remember(
        identity: ServerIdentity,
        alsoWriteCalroliaVersion: Boolean = false,
    ) {
        val stored = prefs.serverIdentity()
        // The Calrolia version is compared only when it will also be written. Otherwise a version
        // kept from an earlier probe never forces a write.
        val same = stored.productName == identity.productName &&
            stored.serverName == identity.serverName &&
            stored.wireVersion == identity.wireVersion &&
            (!alsoWriteCalroliaVersion || stored.calroliaVersion == identity.calroliaVersion)
        if (same) return
        // The second argument is true exactly when the Calrolia version was left out of the
        // comparison above.
        prefs.saveServerIdentity(identity, !alsoWriteCalroliaVersion)
        log("media server identity updated from its own public info")
    }

    /**
     * Reads [CALROLIA_VERSION_FIELD] from the signed-in `System/Info` of [base]. Null when
     * there is no access token or any step fails.
     */
    private suspend fun readCalroliaVersion(
        base: String,
        openConnection: (URL) -> URLConnection,
    ): String? {
        // A failed read of the saved connection counts as having no token, and so does an empty
        // token. In both cases no signed-in request is sent.
        val token = runCatching { prefs.connection()?.accessToken }.getOrNull()
            ?.takeIf { it.isNotEmpty() }
            ?: return null
        val url = runCatching { URL("$base/System/Info") }.getOrNull() ?: return null
        val body = fetch(url, token, openConnection)?.first ?: return null
        val info = runCatching { JSON.parseToJsonElement(body).jsonObject }.getOrNull() ?: return null
        return info.field(CALROLIA_VERSION_FIELD)
    }

    /** GETs [url] and returns the body with the capabilities header, or null on any failure
     * or a non-2xx answer. The header is read before the connection is closed. */
    private fun fetch(
        url: URL,
        token: String?,
        openConnection: (URL) -> URLConnection,
    ): Pair<String, String?>? = runCatching {
        // A URL that does not open an HttpURLConnection fails this cast; runCatching turns that
        // into null.
        val conn = openConnection(url) as HttpURLConnection
        conn.connectTimeout = PROBE_TIMEOUT_MS
        conn.readTimeout = PROBE_TIMEOUT_MS
        conn.requestMethod = "GET"
        // A 3xx answer falls outside 200..299, so a redirect makes the probe return null instead
        // of being followed to another address.
        conn.instanceFollowRedirects = false
        if (token != null) conn.setRequestProperty("Authorization", mediaBrowserTokenAuthorization(token))
        try {
            val code = conn.responseCode
            // runCatching is inline, so this returns null from fetch itself, and the finally block
            // still disconnects.
            if (code !in 200..299) return null
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            body to conn.getHeaderField("X-Calrolia-Capabilities")
        } finally {
            conn.disconnect()
        }
    }.getOrNull()

    companion object {
        private val JSON = Json { ignoreUnknownKeys = true }

        /** Connect and read timeout of each probe request. */
        private const val PROBE_TIMEOUT_MS = 1500

        const val CALROLIA_VERSION_FIELD = "CalroliaVersion"

        /** Applies [tokens] as the current capabilities and stores them; a failed store is
         * ignored. */
        internal suspend fun rememberCapabilities(prefs: AppPrefs, tokens: Set<String>) {
            // The current set is applied before the store, so it takes effect even when saving
            // fails.
            ServerCapabilities.current = tokens
            runCatching { prefs.saveServerCapabilities(tokens) }
        }

        /** Null when the body is unreadable or carries none of the identity fields. */
        fun parse(body: String): ServerIdentity? {
            val info = runCatching { JSON.parseToJsonElement(body).jsonObject }.getOrNull() ?: return null
            val identity = ServerIdentity(
                productName = info.field("ProductName"),
                serverName = info.field("ServerName"),
                wireVersion = info.field("Version"),
            )
            return if (identity.isEmpty) null else identity
        }

        /** True when the trimmed product name is `CalroliaServer`, ignoring case. */
        fun isCalroliaServer(identity: ServerIdentity): Boolean =
            identity.productName?.trim().equals("CalroliaServer", ignoreCase = true)

        /** Case-insensitive lookup of a primitive field; trimmed, and null when blank. */
        private fun JsonObject.field(name: String): String? =
            entries.firstOrNull { it.key.equals(name, ignoreCase = true) }
                ?.value?.let { it as? JsonPrimitive }
                ?.contentOrNull?.trim()?.takeIf { it.isNotEmpty() }
    }
}
