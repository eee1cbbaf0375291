package com.calrolia.tv.comics

import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

// Read the whole source, or null when it is LARGER than cap. The length check
// happens BEFORE the first byte is asked for, so an oversized source is never
// pulled into memory.
//
// chunk bounds every read: the source may hand back less than asked, so we ask in
// pieces and accept the piece that came.
//
// Each iteration checks cancellation, since a source that answers without
// suspending would otherwise give the loop no point at which to be cancelled.
suspend fun ByteRangeSource.readFully(cap: Int, chunk: Int = 1 shl 20): ByteArray? {
    val total = length()
    if (total < 0) throw IOException("the source would not say how big the file is")
    if (total > cap) return null
    // total is at most cap here, so toInt cannot truncate.
    val out = ByteArray(total.toInt())
    var written = 0
    while (written < out.size) {
        currentCoroutineContext().ensureActive()
        val wanted = minOf(chunk, out.size - written)
        val part = read(written.toLong(), wanted)
        // An empty part leaves written unchanged, so without this throw the loop would spin
        // forever on a source shorter than its reported length.
        if (part.isEmpty()) throw IOException("the source gave out at $written of ${out.size} bytes")
        part.copyInto(out, written)
        written += part.size
    }
    return out
}

// Fill exactly length bytes from offset, asking again after every short read and
// throwing when the source runs out before the buffer is full.
suspend fun ByteRangeSource.readExactly(offset: Long, length: Int): ByteArray {
    val out = ByteArray(length)
    var written = 0
    while (written < length) {
        currentCoroutineContext().ensureActive()
        val part = read(offset + written, length - written)
        if (part.isEmpty()) throw IOException("the source gave out at ${offset + written} - wanted $length bytes at $offset")
        part.copyInto(out, written)
        written += part.size
    }
    return out
}

// Run a parse over untrusted bytes and turn any failure into null. Cancellation,
// I/O failures and OutOfMemoryError are not facts about the bytes, so they are
// rethrown rather than swallowed.
internal inline fun <T> parseOrNull(block: () -> T): T? {
    try {
        return block()
    } catch (e: CancellationException) {
        throw e
    } catch (e: IOException) {
        throw e
    } catch (e: OutOfMemoryError) {
        throw e
    } catch (t: Throwable) {
        return null
    }
}

// Up to length bytes from offset, in as few reads as will fill them - empty for a
// non-positive length or a negative offset, SHORT when the source had less to give.
suspend fun ByteRangeSource.readWindow(offset: Long, length: Int): ByteArray {
    if (length <= 0 || offset < 0) return ByteArray(0)
    val out = ByteArray(length)
    var written = 0
    while (written < length) {
        currentCoroutineContext().ensureActive()
        val part = read(offset + written, length - written)
        // Running dry is not an error here; the caller gets what there was.
        if (part.isEmpty()) break
        part.copyInto(out, written)
        written += part.size
    }
    // Trims the buffer to what arrived: 40 of 100 requested bytes gives a 40-byte array.
    return if (written == length) out else out.copyOf(written)
}
