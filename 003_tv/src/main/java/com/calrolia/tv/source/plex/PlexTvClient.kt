package com.calrolia.tv.source.plex

import java.util.concurrent.TimeUnit
import kotlinx.serialization.builtins.ListSerializer
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Minimal client for the **plex.tv** account service:
 *
 *  - `POST /api/v2/pins` — mint a short link PIN ([createPin]).
 *  - `GET  /api/v2/pins/{id}` — poll that PIN for the resulting auth token ([pinToken]).
 *  - `GET  /api/v2/resources` — the account's resources, filtered to servers ([resources]).
 *
 * `X-Plex-Token` is only sent to the configured plex.tv base URL here. The base URL is injectable.
 */
class PlexTvClient(
    private val baseUrl: String = "https://plex.tv",
    /** Plex product version reported on requests. */
    private val clientVersion: String = "dev",
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .callTimeout(30, TimeUnit.SECONDS)
        .build(),
) {

    /** A freshly minted, unclaimed link PIN. */
    data class Pin(val id: String, val code: String)

    /**
     * POST a new PIN. Throws [PlexServerException] on a non-success response and
     * [PlexSetupException] when the reply lacks an id or code.
     */
    fun createPin(clientIdentifier: String): Pin {
        val body = request(
            method = "POST",
            path = "/api/v2/pins?strong=false",
            clientIdentifier = clientIdentifier,
            token = null,
        )
        val pin = PlexJson.decodeFromString<PinDto>(body)
        /**
         * A missing id or code surfaces with the connectivity message shown to the user, not as a
         * parse error.
         */
        val id = pin.id ?: throw PlexSetupException(PLEX_TV_UNREACHABLE)
        val code = pin.code ?: throw PlexSetupException(PLEX_TV_UNREACHABLE)
        return Pin(id = id, code = code)
    }

    /**
     * Polls [pinId] once. Returns the account auth token once the user has claimed the PIN, or
     * null while it is still pending (`authToken` absent or blank). A transport or parse failure
     * also yields null.
     */
    fun pinToken(pinId: String, clientIdentifier: String): String? {
        val body = runCatching {
            request("GET", "/api/v2/pins/$pinId", clientIdentifier, token = null)
        }.getOrElse { return null }
        val pin = runCatching { PlexJson.decodeFromString<PinDto>(body) }.getOrNull() ?: return null
        return pin.authToken?.takeIf { it.isNotBlank() }
    }

    /**
     * The account's resources that provide `server`. Returns an empty list when none match or the
     * reply can't be parsed. Throws [PlexServerException] on a non-success response.
     */
    fun resources(token: String, clientIdentifier: String): List<ResourceDto> {
        val body = request(
            method = "GET",
            path = "/api/v2/resources?includeHttps=1&includeRelay=0",
            clientIdentifier = clientIdentifier,
            token = token,
        )
        // A reply that fails to parse gives the same empty list as an account with no servers;
        // entries without provides are dropped.
        return runCatching { PlexJson.decodeFromString(RESOURCES, body) }
            .getOrDefault(emptyList())
            .filter { it.provides?.contains("server") == true }
    }

    private fun request(method: String, path: String, clientIdentifier: String, token: String?): String {
        val builder = Request.Builder()
            .url(baseUrl.trimEnd('/') + path)
            .header("Accept", "application/json")
            .header("X-Plex-Client-Identifier", clientIdentifier)
            .header("X-Plex-Product", "Calrolia")
            .header("X-Plex-Version", clientVersion)
            .header("X-Plex-Device", "Calrolia")
            .header("X-Plex-Device-Name", "Calrolia")
        // The PIN calls pass null, so only resources sends the account token.
        if (token != null) builder.header("X-Plex-Token", token)
        // OkHttp rejects a POST without a body and a GET with one, so non-GET calls send an empty
        // body with no content type.
        val body = if (method == "GET") null else ByteArray(0).toRequestBody(null)
        return http.newCall(builder.method(method, body).build()).execute().use { resp ->
            val payload = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw PlexServerException(resp.code, "plex.tv $method $path -> ${resp.code}")
            payload
        }
    }

    private companion object {
        val RESOURCES = ListSerializer(ResourceDto.serializer())
        const val PLEX_TV_UNREACHABLE = "Couldn't reach Plex to start linking. Check this device's internet connection."
    }
}
