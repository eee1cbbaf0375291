package com.calrolia.tv.offline

import com.calrolia.tv.data.ioDispatcher
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Transport over OkHttp. Streams with a byte buffer of our choosing — never
 * hands the whole file to memory, never deserialises it. Cancellation is
 * checked before every read.
 */
class HttpDownloadTransport(
    private val http: OkHttpClient = downloadHttpClient(),
    private val chunkBytes: Int = 128 * 1024,
) : DownloadTransport {

    /**
     * Lets callers set only the chunk size and keep the default client.
     */
    constructor(chunkBytes: Int) : this(downloadHttpClient(), chunkBytes)

    override suspend fun probe(url: String, headers: Map<String, String>): TransferProbe =
        withContext(ioDispatcher) {
            val request = Request.Builder().url(url)
                .apply { headers.forEach { (k, v) -> header(k, v) } }
                // A single byte asks "do you name a length" without paying for a file.
                .header("Range", "bytes=0-0")
                .build()
            try {
                http.newCall(request).execute().use { r ->
                    when (r.code) {
                        206 -> {
                            // "bytes 0-0/5000" gives 5000; an unknown "*" total fails to parse and
                            // becomes -1.
                            val total = r.header("Content-Range")
                                ?.substringAfter('/')?.trim()?.toLongOrNull()
                            TransferProbe(ok = true, totalBytes = total ?: -1L, rangesSupported = true)
                        }
                        200 -> TransferProbe(
                            ok = true,
                            totalBytes = r.header("Content-Length")?.toLongOrNull() ?: -1L,
                            rangesSupported = false,
                        )
                        401, 403 -> TransferProbe(false, message = "Your server refused this download.", retryable = false)
                        404 -> TransferProbe(false, message = "This item is no longer on your server.", retryable = false)
                        else -> TransferProbe(false, message = "Your server answered ${r.code}.", retryable = true)
                    }
                }
            } catch (c: CancellationException) {
                // Rethrown so a cancelled probe is not reported as an unreachable server.
                throw c
            } catch (io: IOException) {
                TransferProbe(false, message = io.message ?: "Could not reach your server.", retryable = true)
            }
        }

    override suspend fun fetch(
        url: String,
        headers: Map<String, String>,
        fromOffset: Long,
        into: File,
        onBytes: suspend (Long) -> Unit,
    ): TransferOutcome = withContext(ioDispatcher) {
        val request = Request.Builder().url(url)
            .apply { headers.forEach { (k, v) -> header(k, v) } }
            .apply { if (fromOffset > 0L) header("Range", "bytes=$fromOffset-") }
            .build()
        try {
            http.newCall(request).execute().use { r ->
                if (fromOffset > 0L && r.isSuccessful && r.code != 206) {
                    // The server would not continue, so appending would corrupt.
                    return@withContext TransferOutcome.Failed(
                        "Your server would not continue this download where it stopped.",
                        retryable = false,
                    )
                }
                // Only reached by fresh starts, 206 resumes or error answers, so a 200 never appends.
                if (!r.isSuccessful) {
                    return@withContext TransferOutcome.Failed(
                        "Your server answered ${r.code}.",
                        retryable = r.code !in setOf(401, 403, 404),
                    )
                }
                val body = r.body ?: return@withContext TransferOutcome.Failed("Your server sent no data.", retryable = true)
                into.parentFile?.mkdirs()
                RandomAccessFile(into, "rw").use { out ->
                    out.setLength(fromOffset) // a fresh start truncates; a resume keeps its prefix
                    out.seek(fromOffset)
                    val buf = ByteArray(chunkBytes)
                    // Counting from fromOffset makes onBytes report the whole file size: resuming
                    // at 1000 and reading 500 reports 1500.
                    var written = fromOffset
                    val input = body.byteStream()
                    while (true) {
                        // Checked before each read, so a cancel lands between whole writes and the
                        // file length on disk matches the last total reported.
                        currentCoroutineContext().ensureActive()
                        val n = input.read(buf)
                        // read returns -1 at end of stream.
                        if (n <= 0) break
                        out.write(buf, 0, n)
                        written += n
                        onBytes(written)
                    }
                }
                TransferOutcome.EndOfStream
            }
        } catch (c: CancellationException) {
            // Rethrown so cancellation ends the coroutine instead of becoming a retryable failure.
            throw c
        } catch (io: IOException) {
            // Bytes already written stay on disk, so a retry can resume from the file length.
            TransferOutcome.Failed(io.message ?: "The download stopped.", retryable = true)
        }
    }
}

/**
 * The client downloads go through. Only connecting and each read are bounded: a whole film can
 * take hours, so there is no call timeout.
 */
fun downloadHttpClient(): OkHttpClient =
    OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()
