package com.calrolia.tv.library.admin

import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Fetches the public release manifest so the latest released version of every
 * component (server, hub, companion) can be shown.
 *
 * Best-effort: a non-2xx status, a transport failure or a malformed body all
 * collapse to a `null` manifest. Only cancellation propagates.
 *
 * @param endpoint the manifest URL; defaults to [DEFAULT_URL].
 */
class HttpLatestVersions(
    private val endpoint: String = DEFAULT_URL,
) {
    /**
     * Fetch + parse the release manifest on the IO dispatcher, or null on any
     * failure / missing body.
     */
    suspend fun fetch(): LatestVersions? = withContext(Dispatchers.IO) {
        // Declared outside the try so the finally block can disconnect even when openConnection or
        // responseCode throws.
        var connection: HttpURLConnection? = null
        val text = try {
            connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = CONNECT_MS
                readTimeout = READ_MS
                instanceFollowRedirects = true
                setRequestProperty("Accept", "application/json")
            }
            val status = connection.responseCode
            if (status !in 200..299) {
                null
            } else {
                connection.inputStream.use { stream ->
                    // Read at most MAX_BYTES; anything beyond is dropped.
                    val buffer = ByteArray(MAX_BYTES)
                    var read = 0
                    while (read < MAX_BYTES) {
                        val n = stream.read(buffer, read, MAX_BYTES - read)
                        // Stops at end of stream (-1). A 100 KB body stops at 65,536 bytes; the
                        // cut-off JSON then fails to parse and fetch returns null.
                        if (n <= 0) break
                        read += n
                    }
                    // Only the bytes actually read are decoded, so a short body carries no
                    // trailing zero bytes.
                    buffer.decodeToString(0, read)
                }
            }
        } catch (e: CancellationException) {
            // The catch below takes every Throwable, so cancellation must be rethrown first or the
            // coroutine would not stop and would return null instead.
            throw e
        } catch (_: Throwable) {
            null
        } finally {
            // Wrapped so a failing disconnect cannot replace the result or the exception already
            // in flight.
            runCatching { connection?.disconnect() }
        }
        text?.let { parse(it) }
    }

    companion object {
        /** Where the public release manifest lives. */
        const val DEFAULT_URL = "https://dl.vendor.example/latest.json"

        private const val CONNECT_MS = 4_000
        private const val READ_MS = 6_000

        /** Upper bound on the number of body bytes read. */
        private const val MAX_BYTES = 64 * 1024

        // Lenient parse: tolerate new keys and loose syntax; only the six
        // version/download leaves read below are pulled.
        private val LENIENT = Json { ignoreUnknownKeys = true; isLenient = true }

        /**
         * Parse manifest JSON into [LatestVersions], picking out the six
         * version/download leaves for the three components. Returns null if the
         * body isn't a JSON object or carries no recognisable component block at
         * all. Individual leaves that are missing, not a primitive or blank
         * degrade to null independently.
         */
        fun parse(text: String): LatestVersions? {
            val root = runCatching { LENIENT.parseToJsonElement(text) }
                .getOrNull() as? JsonObject ?: return null

            val server = root["server"] as? JsonObject
            val hub = root["hub"] as? JsonObject
            val companion = root["companion"] as? JsonObject

            // Not a single recognisable component block → not a manifest.
            if (server == null && hub == null && companion == null) return null

            return LatestVersions(
                serverVersion = server.str("version"),
                serverImage = server.str("image"),
                hubVersion = hub.str("version"),
                hubMsi = hub.str("msi"),
                companionVersion = companion.str("version"),
                companionImage = companion.str("image"),
            )
        }

        /**
         * The receiver is nullable, so a missing component block gives null leaves without a check
         * at each call.
         */
        private fun JsonObject?.str(key: String): String? {
            val leaf = this?.get(key) ?: return null
            val prim = leaf as? JsonPrimitive ?: return null
            // A JSON null leaf has no content and ends up null here, like a missing key.
            val value = prim.contentOrNull ?: return null
            return value.takeIf { it.isNotBlank() }
        }
    }
}
