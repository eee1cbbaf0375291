/*
 * Downloads a JSON document from an HTTP(S) endpoint on the IO dispatcher and turns it into
 * LatestVersions through the companion's public parse, which can also be called on a string
 * directly. The fetch path keeps at most the first 64 KiB of the body. A non-2xx status, any I/O
 * error or an unparseable body yields null, while cancellation is rethrown so coroutine
 * cancellation still propagates. Parsing reads five optional object sections; the TV and phone
 * sections become StoreRelease values.
 */
package com.calrolia.tv.library.admin

import com.calrolia.tv.update.StoreRelease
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
 * Fetches the latest-versions JSON from [endpoint] over HTTP(S) and parses it into [LatestVersions].
 *
 * Runs on [Dispatchers.IO]; any failure other than cancellation yields null.
 */
class HttpLatestVersions(
    private val endpoint: String = DEFAULT_URL,
) {
    suspend fun fetch(): LatestVersions? = withContext(Dispatchers.IO) {
        var conn: HttpURLConnection? = null
        try {
            conn = (URL(endpoint).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = CONNECT_MS
                readTimeout = READ_MS
                instanceFollowRedirects = true
                setRequestProperty("Accept", "application/json")
            }
            // Redirects are followed first, so this checks the final response; an error status
            // returns null without reading the body.
            if (conn.responseCode !in 200..299) return@withContext null
            // Read at most MAX_BYTES; anything longer is cut off.
            val body = conn.inputStream.use { stream ->
                val buffer = ByteArray(MAX_BYTES)
                var filled = 0
                while (filled < buffer.size) {
                    val read = stream.read(buffer, filled, buffer.size - filled)
                    // At end of stream read returns -1, which stops the loop with fewer than
                    // MAX_BYTES filled.
                    if (read <= 0) break
                    filled += read
                }
                buffer.decodeToString(endIndex = filled)
            }
            parse(body)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            null
        } finally {
            // Wrapped so that a failing disconnect cannot replace the value or exception already
            // produced.
            runCatching { conn?.disconnect() }
        }
    }

    companion object {
        const val DEFAULT_URL = "https://updates.example/latest.json"

        private const val CONNECT_MS = 4_000
        private const val READ_MS = 6_000
        private const val MAX_BYTES = 64 * 1024

        private val LENIENT = Json {
            ignoreUnknownKeys = true
            isLenient = true
        }

        /**
         * Ten digits can still overflow an Int, e.g. 9999999999 matches here, but toIntOrNull
         * below returns null for it.
         */
        private val BARE_INTEGER = Regex("^[0-9]{1,10}$")

        /**
         * Parses the `latest.json` body. Null when it isn't a JSON object or carries none of the
         * known sections.
         */
        fun parse(text: String): LatestVersions? {
            // Malformed text throws and becomes null; a top-level array or primitive fails the
            // cast and also becomes null.
            val root = runCatching { LENIENT.parseToJsonElement(text) as? JsonObject }.getOrNull()
                ?: return null
            val server = root["server"] as? JsonObject
            val hub = root["hub"] as? JsonObject
            val companion = root["companion"] as? JsonObject
            val tv = root["tv"] as? JsonObject
            val phone = root["phone"] as? JsonObject
            // For example {"other":1} gives null, while {"tv":{}} gives a result whose tv is a
            // StoreRelease with both values null.
            if (server == null && hub == null && companion == null && tv == null && phone == null) {
                return null
            }
            return LatestVersions(
                serverVersion = server.str("version"),
                serverImage = server.str("image"),
                hubVersion = hub.str("version"),
                hubMsi = hub.str("msi"),
                companionVersion = companion.str("version"),
                companionImage = companion.str("image"),
                tv = tv?.storeRelease(),
                phone = phone?.storeRelease(),
            )
        }

        /** A non-blank primitive value at [key], or null. */
        private fun JsonObject?.str(key: String): String? =
            (this?.get(key) as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }

        private fun JsonObject.storeRelease(): StoreRelease =
            StoreRelease(str("version"), integer("versionCode"))

        /** Only an unquoted, unsigned integer literal of up to ten digits that fits an [Int]. */
        private fun JsonObject.integer(key: String): Int? {
            val value = get(key) as? JsonPrimitive ?: return null
            // A quoted "42" is rejected even though its content is numeric.
            if (value.isString) return null
            val text = value.contentOrNull ?: return null
            // Rejects signs, decimals and exponents such as -1, 1.0 or 1e3.
            if (!BARE_INTEGER.matches(text)) return null
            return text.toIntOrNull()
        }
    }
}
