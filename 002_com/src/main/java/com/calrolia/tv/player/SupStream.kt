package com.calrolia.tv.player

/**
 * Parser for Blu-ray PGS `.sup` streams.
 *
 * Layout: concatenated segments, each a 13-byte header THEN ITS PAYLOAD:
 *
 * ```
 * [0..1] 'PG' magic  [2..5] PTS  [6..9] DTS  [10] type  [11..12] big-endian payload size  payload
 * ```
 *
 * The segment is variable-sized, so the next header sits at `offset + 13 + size` (a fixed 13-byte
 * stride would mis-parse every segment after the first). [data] is expected to start exactly at a
 * segment header.
 */
object SupStream {
    private const val MAGIC_P = 0x50 // 'P'
    private const val MAGIC_G = 0x47 // 'G'
    private const val HEADER_BYTES = 13
    private const val SEGMENT_TYPE_END = 0x80

    /** 90 kHz (PGS PTS) → microseconds. */
    private const val PTS_TICKS_PER_SECOND = 90_000L

    /** True when [data][[offset]..] starts with a PGS segment magic (the `.sup` / PGS family). */
    fun looksLikeSup(data: ByteArray, offset: Int, length: Int): Boolean =
        length >= 2 && offset >= 0 && offset + 2 <= data.size &&
            (data[offset].toInt() and 0xFF) == MAGIC_P &&
            (data[offset + 1].toInt() and 0xFF) == MAGIC_G

    /**
     * Extract complete display sets starting at the segment header of [data][[offset]..(+length)].
     * Segments accumulate until one of payload type `END` closes the display set, then flush as a
     * [SupDisplaySet] stamped with the PTS of the set's FIRST segment. A partial trailing set and
     * any unparseable tail bytes are not returned.
     */
    fun displaySets(data: ByteArray, offset: Int, length: Int): List<SupDisplaySet> {
        val end = minOf(offset + length, data.size)
        val out = ArrayList<SupDisplaySet>()
        // A negative offset is clamped to 0 before any byte is read.
        var pos = maxOf(offset, 0)
        // Accumulate the current display set's segment bytes (type + size + payload only — the 13-byte
        // PG header dropped).
        val cur = ArrayList<ByteArray>()
        var curBytes = 0
        var curPtsUs = 0L
        // A full 13-byte header must fit before its PTS, type and size fields are read.
        while (end - pos >= HEADER_BYTES) {
            // Stop at the first position that isn't a segment header.
            if ((data[pos].toInt() and 0xFF) != MAGIC_P ||
                (data[pos + 1].toInt() and 0xFF) != MAGIC_G
            ) break
            val pts = readU32(data, pos + 2)
            val type = data[pos + 10].toInt() and 0xFF
            val payloadSize = readU16(data, pos + 11)
            // Example: payload size 5 at pos 0 gives next = 18, the following header.
            val next = pos + HEADER_BYTES + payloadSize
            // A truncated segment ends parsing; it and any open display set are dropped.
            if (next > end) break // payload spills past the buffer
            // Example: 90000 ticks gives 1000000 µs; the largest 32-bit PTS times 1000000 still
            // fits in a Long.
            if (cur.isEmpty()) curPtsUs = pts * 1_000_000L / PTS_TICKS_PER_SECOND
            // Copying from offset 10 keeps the type byte and the 2-byte size ahead of the payload.
            cur += data.copyOfRange(pos + 10, next) // type + size + payload, PG header dropped
            curBytes += next - (pos + 10)
            if (type == SEGMENT_TYPE_END) {
                // Segments are joined in stream order into one buffer of exactly curBytes.
                val bare = ByteArray(curBytes)
                var o = 0
                for (seg in cur) {
                    seg.copyInto(bare, destinationOffset = o)
                    o += seg.size
                }
                out += SupDisplaySet(curPtsUs, bare)
                cur.clear()
                curBytes = 0
            }
            pos = next
        }
        return out
    }

    private fun readU32(data: ByteArray, at: Int): Long =
        ((data[at].toLong() and 0xFF) shl 24) or
            ((data[at + 1].toLong() and 0xFF) shl 16) or
            ((data[at + 2].toLong() and 0xFF) shl 8) or
            (data[at + 3].toLong() and 0xFF)

    private fun readU16(data: ByteArray, at: Int): Int =
        ((data[at].toInt() and 0xFF) shl 8) or (data[at + 1].toInt() and 0xFF)
}
