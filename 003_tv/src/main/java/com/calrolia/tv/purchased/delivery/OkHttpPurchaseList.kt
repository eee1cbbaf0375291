package com.calrolia.tv.purchased.delivery

import com.calrolia.tv.purchased.delivery.PurchaseListDelivery.Fetched
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The real source: fetches the purchase list over OkHttp.
 *
 * Every read here is bounded, so a server that sends more than it should does not become an
 * out-of-memory on a shared TV.
 *
 * A successful response is read up to the list cap; a failed one only far enough to recognize
 * the hub's shape.
 */
class OkHttpPurchaseList(
    private val client: OkHttpClient = OkHttpClient.Builder()
        // Short timeouts so a slow server cannot hang the TV.
        .connectTimeout(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .readTimeout(READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .retryOnConnectionFailure(false)
        .build(),
) : PurchaseListSource {

    /**
     * execute() blocks the thread, hence the IO dispatcher.
     */
    override suspend fun fetch(baseUrl: String): Fetched = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url(PurchaseListDelivery.urlFor(baseUrl))
                .get()
                .build()

            // use closes the response on every path, including the early returns.
            client.newCall(request).execute().use { response ->
                val body = response.body ?: return@withContext Fetched.NotMine

                if (!response.isSuccessful) {
                    // Read a BOUNDED prefix. Most of the internet's 404s cost us nothing.
                    val prefix = runCatching { body.byteStream().readAtMost(ERROR_BODY_CAP) }
                        .getOrNull()?.decodeToString() ?: ""
                    // A hub error document longer than the cap is cut off, fails to parse, and
                    // counts as NotMine.
                    return@withContext if (namesTheHub(prefix)) Fetched.NoList else Fetched.NotMine
                }

                // Declared size, enforced (16 MiB). A server that lies about it is stopped by the read cap.
                if (body.contentLength() > 16_777_216L) {
                    return@withContext Fetched.TooLarge
                }

                // An unknown length (-1) passes the check above, so this cap is what bounds it. A
                // read that fails partway counts as NotMine.
                val bytes = runCatching {
                    body.byteStream().readAtMost(16_777_217L)
                }.getOrNull()
                    ?: return@withContext Fetched.NotMine

                // A body of exactly 16,777,216 bytes is accepted, and one byte more is TooLarge.
                if (bytes.size.toLong() > 16_777_216L) Fetched.TooLarge
                else Fetched.Body(bytes)
            }
        } catch (t: CancellationException) {
            // Rethrown so cancellation reaches the caller; otherwise the catch-all below would
            // report a cancelled fetch as NotMine.
            throw t
        } catch (t: Throwable) {
            // Any transport failure is reported as NotMine.
            Fetched.NotMine
        }
    }

    /**
     * "Is this ours?" is judged by the document's "product" field. Anything that does not parse
     * as a JSON object is not ours.
     */
    private fun namesTheHub(text: String): Boolean {
        val json = runCatching { JSON.parseToJsonElement(text) as? JsonObject }.getOrNull() ?: return false
        return (json["product"] as? JsonPrimitive)?.contentOrNull == "calrolia-hub"
    }

    /** A bounded read: stops once more than [max] bytes have been read, or at end of stream. */
    private fun InputStream.readAtMost(max: Long): ByteArray {
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(READ_CHUNK_BYTES)

        // Keeps reading until more than max bytes are held, so the result can be max+1 bytes long.
        // That extra byte lets callers tell "exactly max" from "over max": with max 4096, at most
        // 4097 bytes come back.
        while (out.size() <= max) {
            val want = min(buffer.size.toLong(), max + 1 - out.size()).toInt()
            if (want <= 0) break
            val read = read(buffer, 0, want)
            if (read < 0) break
            out.write(buffer, 0, read)
        }
        return out.toByteArray()
    }

    companion object {
        const val CONNECT_TIMEOUT_SECONDS = 3L

        /** Buffer size for bounded reads. */
        private const val READ_CHUNK_BYTES = 64 * 1024

        // A stalled connection times out in seconds, not in minutes.
        const val READ_TIMEOUT_SECONDS = 10L

        /** Enough to recognize a hub's failure document. */
        const val ERROR_BODY_CAP = 4 * 1024L

        private val JSON = Json { ignoreUnknownKeys = true }
    }
}
