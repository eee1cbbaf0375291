package com.calrolia.tv.claim

import com.calrolia.tv.data.mediaBrowserTokenAuthorization
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * Reads the plane's claim state and claims the room with a code, authenticated by the
 * receiver's media-browser token.
 *
 * Two calls:
 *
 *  - GET /calrolia/claim  → [read]
 *    - 2xx with a body carrying `why` → the parsed state
 *    - 2xx without a usable body → [ClaimOutcome.UNREACHABLE]
 *    - any other status → the outcome mapped from the status and the body's wording
 *    - no serverUrl or IO error → [ClaimOutcome.UNREACHABLE]; no token → [ClaimOutcome.UNAUTHORIZED]
 *
 *  - POST /calrolia/claim  → [claim] — claim the room with a one-time code. This call may hold
 *    the response open for a long time, so it gets a long read timeout.
 *    - the outcome is mapped from the status and the body's wording; the parsed state and its
 *      detail (or the body's `message`) travel along
 *    - no serverUrl or IO error → [ClaimOutcome.UNREACHABLE]; no token → [ClaimOutcome.UNAUTHORIZED]
 */
class ClaimClient(
    private val openConnection: (URL) -> URLConnection = { it.openConnection() },
) {

    /** An absolute URL to the claim resource, or null if there is no usable [serverUrl]. */
    private fun route(serverUrl: String?): URL? {
        val base = serverUrl?.trim()?.takeIf { it.isNotEmpty() }?.trimEnd('/') ?: return null
        // A malformed address yields null, which callers report as UNREACHABLE.
        return runCatching { URL("$base$ROUTE") }.getOrNull()
    }

    /** Sends one request with the media-browser token authorization; null on IO or runtime failure. */
    private fun exchange(url: URL, token: String, body: String?, timeoutMs: Int): Answer? {
        return try {
            val connection = openConnection(url) as HttpURLConnection
            connection.connectTimeout = CONNECT_TIMEOUT_MS
            connection.readTimeout = timeoutMs
            connection.requestMethod = if (body == null) "GET" else "POST"
            // A 3xx is returned to the caller as its status instead of being followed, so the
            // Authorization header only ever goes to the URL built here.
            connection.instanceFollowRedirects = false
            connection.setRequestProperty("Authorization", mediaBrowserTokenAuthorization(token))
            connection.setRequestProperty("Accept", "application/json")
            try {
                if (body != null) {
                    connection.setRequestProperty("Content-Type", "application/json")
                    connection.doOutput = true
                    connection.outputStream.use { it.write(body.encodeToByteArray()) }
                }
                val status = connection.responseCode
                val text = runCatching {
                    // The error stream may be null. A failed body read still keeps the status,
                    // with a null body.
                    val stream = if (status in 200..299) connection.inputStream else connection.errorStream
                    stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
                }.getOrNull()
                Answer(status, text)
            } finally {
                // Runs even when the write or responseCode throws, so the connection is released
                // on every path.
                connection.disconnect()
            }
        } catch (_: IOException) {
            null
        } catch (_: RuntimeException) {
            null
        }
    }

    /** STATE: read the plane's claim. Always projects to a [ClaimRead]. */
    suspend fun read(serverUrl: String?, token: String?): ClaimRead = withContext(Dispatchers.IO) {
        val url = route(serverUrl)
            ?: return@withContext ClaimRead(null, ClaimOutcome.UNREACHABLE)   // no base address to ask
        // A whitespace-only token counts as no token.
        val bearer = token?.trim()?.takeIf { it.isNotEmpty() }
            ?: return@withContext ClaimRead(null, ClaimOutcome.UNAUTHORIZED)   // no token to present
        val answer = exchange(url, bearer, body = null, READ_TIMEOUT_MS)
            ?: return@withContext ClaimRead(null, ClaimOutcome.UNREACHABLE)    // IO error
        val body = parse(answer.body)
        if (body == null || answer.status !in 200..299) {
            // A 2xx answer whose body has no `why` counts as UNREACHABLE rather than going through
            // fromWire, so a foreign server answering 200 is never taken for a claim state.
            val outcome = if (answer.status in 200..299) ClaimOutcome.UNREACHABLE else ClaimOutcome.fromWire(answer.status, word(answer.body))
            return@withContext ClaimRead(null, outcome)
        }
        ClaimRead(body)
    }

    /**
     * STATE + ACTION: claim this room with the pad's [code] (replace-now for an already-committed
     * room). Blocking. Always projects to a [ClaimAttempt].
     */
    suspend fun claim(serverUrl: String?, token: String?, code: String, replace: Boolean = false): ClaimAttempt =
        withContext(Dispatchers.IO) {
        val url = route(serverUrl)
            ?: return@withContext ClaimAttempt(ClaimOutcome.UNREACHABLE)
        val bearer = token?.trim()?.takeIf { it.isNotEmpty() }
            ?: return@withContext ClaimAttempt(ClaimOutcome.UNAUTHORIZED)
        val payload = buildJsonObject {
            // The code is sent exactly as given, without trimming.
            put("code", code)
            put("replace", replace)
        }.toString()
        val answer = exchange(url, bearer, payload, WRITE_TIMEOUT_MS)
            ?: return@withContext ClaimAttempt(ClaimOutcome.UNREACHABLE)
        val body = parse(answer.body)
        // Unlike read, every status (2xx included) goes through fromWire. The state travels along
        // whenever it parses, even on an error status.
        ClaimAttempt(
            ClaimOutcome.fromWire(answer.status, word(answer.body)),
            body,
            body?.detail ?: field(answer.body, "message"),
        )
    }

    private class Answer(val status: Int, val body: String?)

    private companion object {
        /** The plane's claim endpoint. */
        const val ROUTE = "/calrolia/claim"
        /** Fast: the read backs a small, non-blocking Home banner. */
        const val READ_TIMEOUT_MS = 4000
        /** The claim write can hold the response open for a long time. */
        const val WRITE_TIMEOUT_MS = 30_000
        const val CONNECT_TIMEOUT_MS = 4000

        // Lenient of unknown fields: only the fields this client reads need to be known, so an
        // added field on either side never throws a decode.
        private val JSON = Json { ignoreUnknownKeys = true }

        // A non-"read" outcome wins; else a status other than "ok"/"refused"; else the outcome.
        fun word(body: String?): String? {
            val outcome = field(body, "outcome")
            if (outcome != null && outcome != "read") return outcome
            // For example, outcome "read" with status "busy" gives "busy", and outcome "read" with
            // status "ok" gives "read". With neither an outcome nor an unusual status, the result
            // is null.
            return field(body, "status")?.takeIf { it != "ok" && it != "refused" } ?: outcome
        }

        fun field(body: String?, name: String): String? =
            objectOf(body)?.let { root -> text(root, name) }

        // Only a body carrying `why` parses to a state — a JSON object in some other shape
        // (e.g. `{}` or a foreign body) yields null.
        fun parse(body: String?): ClaimState? {
            val root = objectOf(body) ?: return null
            // A blank `why` also counts as absent.
            val why = text(root, "why") ?: return null
            return ClaimState(
                status = text(root, "status").orEmpty(),
                outcome = text(root, "outcome").orEmpty(),
                claimed = flag(root, "claimed"),
                sessionPresent = flag(root, "sessionPresent"),
                sessionMatchesClaim = flag(root, "sessionMatchesClaim"),
                planeConfigured = flag(root, "planeConfigured"),
                metadataEnabled = flag(root, "metadataEnabled"),
                why = why,
                detail = text(root, "detail"),
            )
        }

        private fun objectOf(body: String?): JsonObject? =
            body?.trim()?.takeIf { it.isNotEmpty() }?.let {
                // Unparseable text or a non-object top level (an array, say) gives null.
                runCatching { JSON.parseToJsonElement(it).jsonObject }.getOrNull()
            }

        /**
         * Keys match ignoring case, and the first matching entry wins. An object or array value
         * reads as absent, just like a missing key.
         */
        private fun at(root: JsonObject, name: String): JsonPrimitive? =
            root.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value?.let { it as? JsonPrimitive }

        /**
         * A value that is blank after trimming is treated as absent.
         */
        private fun text(root: JsonObject, name: String): String? =
            at(root, name)?.contentOrNull?.trim()?.takeIf { it.isNotEmpty() }

        /**
         * An absent, null or non-boolean value reads false.
         */
        private fun flag(root: JsonObject, name: String): Boolean =
            at(root, name)?.booleanOrNull ?: false
    }
}
