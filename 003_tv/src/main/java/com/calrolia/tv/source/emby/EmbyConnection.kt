package com.calrolia.tv.source.emby

import com.calrolia.tv.data.originOf
import com.calrolia.tv.data.stripUrlCredentials
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The one surface every Emby element touches the network through.
 *
 * The base URL is frozen at construction, [url] is the sole builder of a request URL, and
 * the credential travels in the `X-Emby-Token` HEADER, never in a query string: Emby echoes
 * a query credential into HLS child URIs, so every URL this class builds or accepts is
 * refused if it carries `api_key`.
 */
class EmbyConnection(
    /** The bare server root, e.g. `https://media.example.com:8920`. Frozen at construction. */
    baseUrl: String,
    /** The `AccessToken` from `AuthenticateByName`, or null before sign-in. */
    val token: String? = null,
    /** The device id declared to the server. */
    val deviceId: String,
    val client: String = "Calrolia",
    val clientVersion: String = "dev",
    val device: String = "Calrolia",
    private val http: OkHttpClient = embyHttpClient(),
) {
    /** The bare server root, with no trailing slash. */
    val root: String = baseUrl.trimEnd('/')

    /**
     * Parsing here makes a malformed baseUrl fail at construction with IllegalArgumentException,
     * not on the first call.
     */
    private val rootUrl: HttpUrl = root.toHttpUrl()

    /** The outcome of one request. */
    data class Result(
        val status: Int,
        val contentType: String?,
        val body: String,
        /** The BYTES the server returned, when the caller asked for bytes ([call]'s `wantBytes`). */
        val bytes: ByteArray?,
    ) {
        // Only 2xx counts, so a 206 partial response from a Range probe is ok.
        val ok: Boolean get() = status in 200..299
    }

    /**
     * The MediaBrowser declaration string, sent as `X-Emby-Authorization`. Quotes and
     * commas, the delimiters of the header's grammar, are dropped from every value.
     */
    val clientDeclaration: String
        get() {
            val pairs = listOf(
                "Client" to client,
                "Device" to device,
                "DeviceId" to deviceId,
                "Version" to clientVersion,
            )
            // Example: Client "Calrolia", Device "Calrolia", DeviceId "d1" and Version "dev" give
            // MediaBrowser Client="Calrolia", Device="Calrolia", DeviceId="d1", Version="dev".
            return "MediaBrowser " + pairs.joinToString(", ") { (k, v) ->
                "$k=\"" + v.filterNot { it == '"' || it == ',' } + "\""
            }
        }

    /**
     * The one place a request URL is built. [path] is a plain API-relative path, and a
     * query string belongs in [params].
     */
    fun url(path: String, params: List<Pair<String, String>> = emptyList()): String {
        // The check is a case-insensitive substring match over the whole path, so a path segment
        // merely containing "api_key" is refused too.
        require(!path.contains(API_KEY_PARAM, ignoreCase = true)) { API_KEY_REFUSAL }
        // A path that arrives with a query string fails here, before the builder runs.
        require(!path.contains('?')) {
            "an Emby path may not carry a query string - pass arguments as params, or " +
                "`addPathSegments` percent-encodes the '?' into the path and builds a URL " +
                "nothing can check: $path"
        }
        val b = rootUrl.newBuilder()
        // Trimming the leading slash makes "/Items" and "Items" build the same URL.
        b.addPathSegments(path.trimStart('/'))
        for ((k, v) in params) {
            require(!k.equals(API_KEY_PARAM, ignoreCase = true)) { API_KEY_REFUSAL }
            b.addQueryParameter(k, v)
        }
        val built = b.build()
        // This rechecks the finished URL, so the built result is the final point at which an
        // api_key query name is refused.
        require(!built.queryParameterNames.any { it.equals(API_KEY_PARAM, ignoreCase = true) }) {
            API_KEY_REFUSAL
        }
        return built.toString()
    }

    /**
     * A URL the server itself authored (`DirectStreamUrl`, etc): stripped of any
     * userinfo credential, then either an absolute URL on THIS source's origin or a
     * root-relative path joined under it. An absolute URL on any other origin is rejected,
     * because "the server sent us an URL" is not a sufficient reason to attach this
     * client's credential to it.
     */
    fun absolute(serverAuthoredUrl: String): String {
        val raw = serverAuthoredUrl.trim()
        val clean = stripUrlCredentials(raw)
        // Without this check, an empty string would fall through to the relative branch and become
        // root + "/".
        require(clean.isNotEmpty()) { "the server authored an empty URL" }
        // A query credential would be echoed into HLS child URIs, so refuse it here,
        // at the one function that turns server text into a URL worth fetching.
        require(!clean.contains(API_KEY_PARAM, ignoreCase = true)) { API_KEY_REFUSAL }
        // A null origin means the text is treated as a path under root.
        val origin = originOf(clean)
        if (origin != null) {
            require(origin == originOf(root)) {
                "an Emby server authored a URL on another origin ($origin, not " +
                    "${originOf(root)}) - this client will not hand a player a foreign " +
                    "URL, nor attach its credential to one"
            }
            return clean
        }
        // Example: "/Videos/7/stream.mp4" becomes root + "/Videos/7/stream.mp4".
        return root + '/' + clean.trimStart('/')
    }

    // MARK: - The request surface

    private fun standardHeaders(builder: Request.Builder, accept: String): Request.Builder {
        builder.header("Accept", accept)
        builder.header("X-Emby-Authorization", clientDeclaration)
        if (token != null) {
            builder.header("X-Emby-Token", token)
        }
        return builder
    }

    /**
     * One HTTP call against THIS server. The token rides in a HEADER and the declaration
     * rides with it. Pass [jsonBody] to send a JSON body; pass [wantBytes] to receive the
     * BYTES (an image or a stream probe) rather than the body read as text - binary data
     * passed through UTF-8 decoding becomes replacement characters.
     */
    fun call(
        path: String,
        params: List<Pair<String, String>> = emptyList(),
        method: String = "GET",
        accept: String = "application/json",
        extraHeaders: List<Pair<String, String>> = emptyList(),
        jsonBody: String? = null,
        wantBytes: Boolean = false,
    ): Result {
        // A jsonBody is sent whatever the method, and OkHttp rejects a body on GET, so callers
        // sending JSON must pass another method.
        val body: RequestBody? = when {
            jsonBody != null -> jsonBody.toRequestBody(JSON)
            method != "GET" && method != "HEAD" -> EMPTY_BODY
            else -> null
        }
        val builder = Request.Builder().url(url(path, params))
        standardHeaders(builder, accept)
        // These are applied after the standard headers with header(), which replaces, so an entry
        // here overrides Accept or either Emby header.
        for ((k, v) in extraHeaders) builder.header(k, v)
        builder.method(method, body)

        // use() closes the response once the body is read. A transport failure throws IOException
        // from execute rather than returning a Result.
        http.newCall(builder.build()).execute().use { resp ->
            return Result(
                status = resp.code,
                contentType = resp.header("Content-Type"),
                body = if (wantBytes) "" else resp.body!!.string(),
                bytes = if (wantBytes) resp.body!!.bytes() else null,
            )
        }
    }

    /**
     * Authenticated JSON, thrown when the server said no. The error carries the BODY, so a
     * 4xx is not just an opaque number.
     */
    fun getJson(
        path: String,
        params: List<Pair<String, String>> = emptyList(),
        method: String = "GET",
        jsonBody: String? = null,
        extraHeaders: List<Pair<String, String>> = emptyList(),
    ): String {
        val r = call(path, params, method, extraHeaders = extraHeaders, jsonBody = jsonBody)
        if (!r.ok) {
            throw EmbyServerException(
                r.status,
                r.contentType,
                "Emby $method $path -> HTTP ${r.status}",
                r.body,
            )
        }
        return r.body
    }

    /**
     * Opens a byte probe against an absolute URL. The credential rides in the header and
     * NEVER in the URL: a URL carrying an `api_key` query parameter is refused.
     */
    fun probeBytes(absoluteUrl: String, rangeBytes: LongRange? = null, accept: String = "*/*"): Result {
        // An unparseable URL yields null and passes this check; Request.Builder.url then throws
        // IllegalArgumentException for it.
        require(!absoluteUrl.toHttpUrlOrNull()
            ?.queryParameterNames
            ?.any { it.equals(API_KEY_PARAM, ignoreCase = true) }
            .let { it ?: false }
        ) { API_KEY_REFUSAL }
        val builder = Request.Builder().url(absoluteUrl)
        standardHeaders(builder, accept)
        if (rangeBytes != null) {
            // Both LongRange and HTTP byte ranges are inclusive: 0..1023 sends "bytes=0-1023",
            // which asks for 1024 bytes.
            builder.header("Range", "bytes=${rangeBytes.first}-${rangeBytes.last}")
        }
        builder.get()
        http.newCall(builder.build()).execute().use { resp ->
            return Result(resp.code, resp.header("Content-Type"), body = "", bytes = resp.body!!.bytes())
        }
    }

    /** Strips this connection's own token from a string - defense in depth for anything that must log. */
    fun redact(text: String): String {
        // With a null or empty token the text is returned unchanged, since replacing "" would
        // insert the marker everywhere.
        val t = token.orEmpty()
        if (t.isEmpty()) return text
        return text.replace(t, "***REDACTED***")
    }

    companion object {
        const val API_KEY_PARAM = "api_key"
        const val API_KEY_REFUSAL =
            "an Emby URL may not carry api_key - strip it and send the token as the X-Emby-Token " +
                "header (Emby echoes a query credential into HLS child URIs, so the leak is this " +
                "client's choice)"
    }
}
