package com.calrolia.tv.player

/**
 * PGS -- Blu-ray Presentation Graphics Subtitles.
 *
 * A .sup file is just these subtitle segments end to end:
 *
 *     MAGIC[2] = "PG" | PTS[4] | DTS[4] | TYPE[1] | SIZE[2] | PAYLOAD[SIZE]
 *
 * Segments group into display sets: a set runs up to and including the END
 * segment, and takes its PTS from its first segment.
 *
 * Each display set is returned with the 10-byte MAGIC/PTS/DTS prefix removed
 * from every segment; type, size and payload are kept and concatenated.
 */
internal object SupStream {

    private const val MAGIC_P = 0x50 // 'P'
    private const val MAGIC_G = 0x47 // 'G'
    /**
     * 2 magic + 4 PTS + 4 DTS + 1 type + 2 size = 13.
     */
    private const val HEADER_BYTES = 13
    private const val SEGMENT_TYPE_END = 0x80
    /**
     * The PTS clock runs at 90 kHz, so 180_000 ticks is 2_000_000 us.
     */
    private const val PTS_TICKS_PER_SECOND = 90_000L

    /** True when a cue access-unit buffer is SUP-framed. */
    fun looksLikeSup(data: ByteArray, offset: Int, length: Int): Boolean =
        length >= 2 &&
            offset >= 0 &&
            offset + 2 <= data.size &&
            data[offset].toInt() and 0xFF == MAGIC_P &&
            data[offset + 1].toInt() and 0xFF == MAGIC_G

    /**
     * Every complete display set in [data][offset, offset+length), each as a
     * SupDisplaySet whose bytes are the segments without their MAGIC/PTS/DTS
     * prefix. Trailing segments that never got an END are dropped. Garbage
     * mid-stream (bad magic) ends parsing; one corrupt tail must not poison
     * the display sets before it.
     */
    fun displaySets(data: ByteArray, offset: Int, length: Int): List<SupDisplaySet> {
        val out = ArrayList<SupDisplaySet>()
        forEachDisplaySet(data, offset, length) { out.add(it) }
        return out
    }

    /** Callback variant of [displaySets]: [action] gets each display set as it completes. */
    fun forEachDisplaySet(
        data: ByteArray,
        offset: Int,
        length: Int,
        action: (SupDisplaySet) -> Unit,
    ) {
        var pos = offset.coerceAtLeast(0)
        // Clamped to the array, so a length past its end reads only the bytes that exist.
        val end = (offset + length).coerceAtMost(data.size)
        val open = ArrayList<ByteArray>()
        var payloadBytes = 0
        var pts = 0L
        // Needs a full header with PG magic. Anything else stops the loop, and any open set
        // without an END is dropped.
        while (end - pos >= HEADER_BYTES &&
            data[pos].toInt() and 0xFF == MAGIC_P &&
            data[pos + 1].toInt() and 0xFF == MAGIC_G
        ) {
            val segPts = readU32(data, pos + 2)
            val segType = data[pos + 10].toInt() and 0xFF
            val segSize = readU16(data, pos + 11)
            val segmentEnd = pos + HEADER_BYTES + segSize
            if (segmentEnd > end) break // truncated tail -- stop here
            // A set takes its first segment's PTS. Example: 90_000 ticks becomes 1_000_000 us. A
            // u32 times 1e6 still fits in a Long.
            if (open.isEmpty()) pts = segPts * 1_000_000L / PTS_TICKS_PER_SECOND
            // Strip magic, PTS and DTS; keep type, size and payload.
            open.add(data.copyOfRange(pos + 10, segmentEnd))
            // Running total, so the joined array is allocated once at its exact size.
            payloadBytes += segmentEnd - (pos + 10)
            // END closes the set; the END segment itself is included in it.
            if (segType == SEGMENT_TYPE_END) {
                val bare = ByteArray(payloadBytes)
                var out = 0
                for (segment in open) {
                    segment.copyInto(bare, out)
                    out += segment.size
                }
                action(SupDisplaySet(pts, bare))
                open.clear()
                payloadBytes = 0
            }
            pos = segmentEnd
        }
    }

    /**
     * Big-endian. Reading into a Long keeps values of 2^31 and above positive.
     */
    private fun readU32(data: ByteArray, at: Int): Long =
        (data[at].toLong() and 0xFF shl 24) or
            (data[at + 1].toLong() and 0xFF shl 16) or
            (data[at + 2].toLong() and 0xFF shl 8) or
            (data[at + 3].toLong() and 0xFF)

    /**
     * Big-endian unsigned 16-bit.
     */
    private fun readU16(data: ByteArray, at: Int): Int =
        (data[at].toInt() and 0xFF shl 8) or (data[at + 1].toInt() and 0xFF)
}
