package com.calrolia.tv.comics

import java.io.Closeable
import java.io.File
import java.io.RandomAccessFile

/**
 * [ByteRangeSource] over a local file.
 *
 * No buffering: every read goes straight to the file.
 */
class FileRangeSource(private val file: File) : ByteRangeSource, Closeable {

    // One handle, opened lazily on first use.
    private val handle: RandomAccessFile by lazy { RandomAccessFile(file, "r") }

    /**
     * Length of the file, or -1 when it is not a regular file.
     */
    override suspend fun length(): Long = if (file.isFile) file.length() else -1

    override suspend fun read(offset: Long, length: Int): ByteArray {
        // A non-positive length or negative offset returns an empty array instead of throwing.
        if (length <= 0 || offset < 0) return ByteArray(0)
        val total = file.length()
        if (offset >= total) return ByteArray(0)

        // Clamps to the bytes left: total 100, offset 90, length 50 reads 10.
        val want = minOf(length.toLong(), total - offset).toInt()
        val out = ByteArray(want)
        handle.seek(offset)
        // If the file shrank after the length check, readFully throws rather than returning fewer
        // bytes.
        handle.readFully(out)
        return out
    }

    override fun close() {
        // Any failure, including a failed open, is ignored.
        runCatching { handle.close() }
    }
}
