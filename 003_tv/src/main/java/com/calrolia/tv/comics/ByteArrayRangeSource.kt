package com.calrolia.tv.comics

// A ByteRangeSource over an in-memory byte array. Out-of-range or non-positive
// requests return empty rather than throwing, the same shape as a read at or past
// the end of any other source.
internal class ByteArrayRangeSource(private val bytes: ByteArray) : ByteRangeSource {

    override suspend fun length(): Long = bytes.size.toLong()

    override suspend fun read(offset: Long, length: Int): ByteArray {
        if (offset >= bytes.size || offset < 0 || length <= 0) return ByteArray(0)
        val start = offset.toInt()
        // Long arithmetic keeps offset + length from overflowing Int; with 50 bytes, offset 10 and
        // length 100 end at 50.
        val end = minOf(bytes.size.toLong(), offset + length).toInt()
        return bytes.copyOfRange(start, end)
    }
}
