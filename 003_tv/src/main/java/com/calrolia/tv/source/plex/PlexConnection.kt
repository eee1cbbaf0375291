package com.calrolia.tv.source.plex

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import kotlin.ranges.IntRange

/**
 * Single point for HTTP exchanges against a Plex Media Server.
 *
 * Owns base-URL normalization, the standard X-Plex-* header set, token injection,
 * redaction and raw `(code, contentType, body, bytes?)` transport.
 */
class PlexConnection(
    baseUrl: String,
    val token: String? = null,
    val clientIdentifier: String,
    val product: String = "Calrolia",
    val clientVersion: String = "dev",
    val device: String = "Calrolia",
    val platform: String = "Windows",
    val deviceName: String = "Calrolia",
    /** Value sent as `X-Plex-Provides`. */
    val provides: String = "player",
    private val http: OkHttpClient = plexHttpClient(),
) {
    /** Base URL without a trailing slash. */
    val root: String = baseUrl.trimEnd('/')
    /**
     * Throws IllegalArgumentException at construction when the base URL is not a valid http or
     * https URL.
     */
    private val rootUrl: HttpUrl = root.toHttpUrl()

    /**
     * Resolve [path] against the connection root and append [params] as query
     * parameters.
     */
    fun url(path: String, params: List<Pair<String, String>> = emptyList()): String {
        val b = rootUrl.newBuilder()
        b.addPathSegments(path.trimStart('/'))
        for ((k, v) in params) b.addQueryParameter(k, v)
        return b.build().toString()
    }

    /** Raw transport result. [body] is the decoded text (empty when bytes were requested). */
    data class Result(
        val status: Int,
        val contentType: String?,
        val body: String,
        val bytes: ByteArray?,
    ) {
        val ok: Boolean get() = status in 200..299
    }

    /**
     * header() replaces any earlier value of the same name. A null token sends no X-Plex-Token,
     * but an empty one is still sent.
     */
    private fun standardHeaders(builder: Request.Builder, accept: String): Request.Builder {
        builder.header("Accept", accept)
        builder.header("X-Plex-Client-Identifier", clientIdentifier)
        builder.header("X-Plex-Product", product)
        builder.header("X-Plex-Version", clientVersion)
        builder.header("X-Plex-Device", device)
        builder.header("X-Plex-Platform", platform)
        builder.header("X-Plex-Device-Name", deviceName)
        builder.header("X-Plex-Provides", provides)
        builder.header("X-Plex-Pms-Api-Version", "1.2.2")
        token?.let { builder.header("X-Plex-Token", it) }
        return builder
    }

    /** Performs a request against [path] with the standard headers plus [extraHeaders]. */
    fun call(
        path: String,
        params: List<Pair<String, String>> = emptyList(),
        method: String = "GET",
        accept: String = "application/json",
        extraHeaders: List<Pair<String, String>> = emptyList(),
        wantBytes: Boolean = false,
    ): Result {
        val builder = standardHeaders(Request.Builder().url(url(path, params)), accept)
        // Applied after the standard set, so an extra header with the same name overrides it.
        for ((k, v) in extraHeaders) builder.header(k, v)
        // OkHttp requires a body for methods other than GET/HEAD; send an empty one.
        builder.method(method, if (method == "GET" || method == "HEAD") null else EMPTY_BODY)
        // Non-2xx statuses come back in the Result, and only transport failures or timeouts throw.
        // A body can be read once, so exactly one of string() or bytes() is called.
        http.newCall(builder.build()).execute().use { resp ->
            return Result(
                status = resp.code,
                contentType = resp.header("Content-Type"),
                body = if (wantBytes) "" else resp.body?.string().orEmpty(),
                bytes = if (wantBytes) resp.body?.bytes() else null,
            )
        }
    }

    /**
     * Fetches an ABSOLUTE URL with the standard headers and an optional byte
     * range; returns the raw bytes.
     */
    fun probeBytes(
        absoluteUrl: String,
        rangeBytes: IntRange? = null,
        accept: String = "*/*",
    ): Result {
        val builder = standardHeaders(Request.Builder().url(absoluteUrl), accept)
        if (rangeBytes != null) {
            // HTTP and IntRange bounds are both inclusive, so 0..1023 asks for 1024 bytes. A
            // server ignoring Range answers 200, and the whole body is read into memory.
            builder.header("Range", "bytes=${rangeBytes.first}-${rangeBytes.last}")
        }
        http.newCall(builder.get().build()).execute().use { resp ->
            return Result(
                status = resp.code,
                contentType = resp.header("Content-Type"),
                body = "",
                bytes = resp.body?.bytes(),
            )
        }
    }

    /** Decode a JSON body to a [PlexResponse] envelope. */
    fun decode(body: String): PlexResponse = PlexJson.decodeFromString(PlexResponse.serializer(), body)

    /**
     * Request + decode, returning the inner `MediaContainer`. Throws
     * [PlexServerException] on a non-2xx status or a missing `MediaContainer`.
     */
    fun getContainer(
        path: String,
        params: List<Pair<String, String>> = emptyList(),
        extraHeaders: List<Pair<String, String>> = emptyList(),
        method: String = "GET",
    ): PlexMediaContainer {
        val r = call(path, params, method, extraHeaders = extraHeaders)
        // The status is checked before decoding, so an error page surfaces as an HTTP status
        // rather than a parse failure.
        if (!r.ok) throw PlexServerException(r.status, "Plex $method $path -> HTTP ${r.status}")
        val resp = decode(r.body)
        return resp.mediaContainer
            ?: throw PlexServerException(r.status, "Plex $method $path returned no MediaContainer")
    }

    /**
     * Appends the auth token as an `X-Plex-Token` query parameter so the URL can be
     * handed to an external player; returns [absoluteUrl] unchanged when there is no
     * token.
     */
    fun tokenizeForExternalPlayer(absoluteUrl: String): String {
        val t = token ?: return absoluteUrl
        // Appends even if the URL already has an X-Plex-Token. The token then travels in plain
        // sight in the URL.
        return absoluteUrl.toHttpUrl().newBuilder().addQueryParameter("X-Plex-Token", t).build().toString()
    }

    /** X-Plex-* parameters for an external-player open. */
    fun externalPlayerParams(sessionId: String): List<Pair<String, String>> = listOf(
        "X-Plex-Platform" to platform,
        "X-Plex-Session-Identifier" to sessionId,
    )

    /**
     * Replace the token with the redaction marker, or return [text] unchanged when
     * there is no token.
     */
    fun redact(text: String): String {
        val t = token
        // An empty token must be skipped, because replacing "" would insert the marker between
        // every character. Only the literal token is matched, not a percent-encoded form.
        return if (t.isNullOrEmpty()) text else text.replace(t, "***REDACTED***")
    }
}
