/*
 * Performs a plain JSON-accepting GET and returns the body text, or null on non-2xx status,
 * redirect or any failure; coroutine cancellation is rethrown instead.
 */
package com.calrolia.tv.seerr

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import java.util.concurrent.CancellationException

/**
 * JDK `HttpURLConnection` implementation. The connection factory is injectable
 * so callers can supply their own connections.
 */
class HttpSeerrProbe(
    private val openConnection: (URL) -> URLConnection = { url -> url.openConnection() },
    private val timeoutMs: Int = 1_500,
) : SeerrProbe {
    override suspend fun get(url: String): String? =
        try {
            // A non-HTTP connection fails this cast, and the outer catch turns it into null.
            val connection = openConnection(URL(url)) as HttpURLConnection
            connection.connectTimeout = timeoutMs
            connection.readTimeout = timeoutMs
            connection.requestMethod = "GET"
            // Redirects are not followed, so a 3xx answer returns null.
            connection.instanceFollowRedirects = false
            connection.setRequestProperty("Accept", "application/json")
            try {
                if (connection.responseCode !in 200..299) {
                    null
                } else {
                    connection.inputStream.bufferedReader().use { it.readCapped() }
                }
            } finally {
                connection.disconnect()
            }
        } catch (ce: CancellationException) {
            // Rethrown so cancellation propagates rather than being reported as null.
            throw ce
        } catch (_: Throwable) {
            null
        }

    // Reads at most 64K characters; anything beyond is dropped.
    private fun java.io.Reader.readCapped(): String {
        val buf = CharArray(64 * 1024)
        var total = 0
        // The loop stops once the buffer is full, so a 100,000-character body yields its first
        // 65,536 characters.
        while (total < buf.size) {
            val read = read(buf, total, buf.size - total)
            if (read <= 0) break
            total += read
        }
        return String(buf, 0, total)
    }
}
