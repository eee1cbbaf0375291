package com.calrolia.tv.comics

/**
 * Finds the span of a landscape JPEG page that holds content, so blank
 * columns at the sides can be cropped away.
 *
 * FAIL-SAFE BY DESIGN: every doubt — any parse failure, wrong aspect ratio,
 * unexpected encoding, too little to trim — resolves to "no crop".
 *
 * This is a minimal baseline JPEG decoder, not a general one. It only needs
 * the DC coefficient of every luma block to judge each MCU column, so it
 * entropy-decodes the scan and skips the AC coefficients, runs no inverse DCT
 * and produces no pixels. Progressive, arithmetic, lossless, non-8-bit and
 * restart-interval encodings return null.
 */
internal object SpreadDetector {
    // Width must exceed this multiple of height to be a candidate.
    private const val LANDSCAPE_ASPECT = 1.15f

    // A column is "blank" if its activity is under this fraction of the peak.
    private const val BLANK_FRACTION = 0.05f

    // At least this fraction of the columns must be trimmed to crop at all.
    private const val MIN_TRIM_FRACTION = 0.1f

    // Floor on the surviving width.
    private const val MIN_KEEP_FRACTION = 0.25f

    // Refuse encodings claiming absurd frame sizes up front so the column
    // accumulators can never be talked into a huge allocation.
    private const val MAX_MCU_COLUMNS = 4096

    fun detect(jpeg: ByteArray): SpreadCrop? = try {
        crop(jpeg)
    } catch (e: Throwable) {
        null
    }

    private fun crop(jpeg: ByteArray): SpreadCrop? {
        val scan = Jpeg.parse(jpeg) ?: return null
        // Restart markers would appear in the entropy data and reset predictors; this reader
        // handles neither.
        if (scan.restartInterval != 0) return null // simplified decoder: skip strangers
        if (scan.width <= scan.height * LANDSCAPE_ASPECT) return null

        // The MCU size comes from the largest sampling factors; luma at 2x2 gives 16x16 MCUs.
        val hMax = scan.components.maxOf { it.h }
        val vMax = scan.components.maxOf { it.v }
        val mcuW = hMax * 8
        val mcuH = vMax * 8
        // Ceiling division counts partial MCUs. A width of 1000 with 16-pixel MCUs gives 63
        // columns.
        val mcusX = (scan.width + mcuW - 1) / mcuW
        val mcusY = (scan.height + mcuH - 1) / mcuH
        // At least two columns are needed for any side to be trimmed.
        if (mcusX <= 1 || mcusY <= 0 || mcusX > MAX_MCU_COLUMNS) return null

        // Resolve each scan component's Huffman tables up front.
        val decoders = scan.components.map { c ->
            val dc = scan.huffman[0 to c.dcTable] ?: return null
            val ac = scan.huffman[1 to c.acTable] ?: return null
            dc to ac
        }

        // The DC values of the first component's blocks, collected per MCU column.
        val columns = Array(mcusX) { ArrayList<Int>() }
        val reader = BitReader(jpeg, scan.scanStart)
        val predictors = IntArray(scan.components.size)

        for (my in 0 until mcusY) {
            for (mx in 0 until mcusX) {
                for ((ci, component) in scan.components.withIndex()) {
                    val (dcTable, acTable) = decoders[ci]
                    val blocks = component.h * component.v
                    repeat(blocks) {
                        val dcSymbol = dcTable.decode(reader) ?: return null
                        val diff = receiveExtend(reader, dcSymbol)
                        predictors[ci] += diff
                        // Predictors hold running DC sums, so this is the block's absolute DC.
                        // Every luma block of the MCU lands in that MCU's column.
                        if (ci == 0) columns[mx].add(predictors[ci])
                        var k = 1
                        while (k < 64) {
                            val rs = acTable.decode(reader) ?: return null
                            val run = rs shr 4
                            val size = rs and 0xF
                            if (size == 0) {
                                if (run == 15) {
                                    // After ZRL the loop condition ends the block once k passes
                                    // 63.
                                    k += 16 // ZRL: sixteen zeros
                                    continue
                                }
                                break // EOB: rest of block is zero
                            }
                            k += run
                            // A run that reaches index 64 ends the block here instead of reading a
                            // value.
                            if (k >= 64) break // writing past the block = corrupt stream
                            receiveExtend(reader, size) // AC value itself is not needed
                            k++
                        }
                    }
                }
            }
        }

        // A column's activity is the spread of its DC values.
        val activity = IntArray(mcusX) { interquartileRange(columns[it]) }
        // Never empty here, because there are at least two columns.
        val peak = activity.maxOrNull() ?: 0
        if (peak <= 0) return null
        // With a peak of 200, columns under 10 count as blank.
        val threshold = peak * BLANK_FRACTION

        var first = 0
        while (first < mcusX && activity[first] < threshold) first++
        var last = mcusX - 1
        while (last >= 0 && activity[last] < threshold) last--
        if (last < first) return null

        val keep = last - first + 1
        val trimmed = mcusX - keep
        // With 40 columns, at least 4 must be trimmed and at least 10 kept.
        if (trimmed < mcusX * MIN_TRIM_FRACTION) return null
        if (keep < mcusX * MIN_KEEP_FRACTION) return null
        // Bounds are fractions of the padded MCU width. With first=4, last=35 and 40 columns, the
        // crop is 0.1 to 0.9.
        return SpreadCrop(first.toFloat() / mcusX, (last + 1).toFloat() / mcusX)
    }

    private fun interquartileRange(values: List<Int>): Int {
        if (values.isEmpty()) return 0
        val sorted = values.sorted()
        val n = sorted.size
        // Quartile spread ignores a few outlier blocks. With sorted [1,2,3,4] this is
        // sorted[3]-sorted[1] = 2; a single value gives 0.
        return sorted[3 * n / 4] - sorted[n / 4]
    }

    // Reads `size` bits and maps them to the signed coefficient value (JPEG EXTEND).
    private fun receiveExtend(reader: BitReader, size: Int): Int {
        if (size == 0) return 0
        val v = reader.bits(size)
        // JPEG EXTEND: a value below 2^(size-1) is negative. For size 3, v=2 gives 2-8+1 = -5,
        // while v=5 stays 5.
        return if (v < (1 shl (size - 1))) v - (1 shl size) + 1 else v
    }

    private class Component(val id: Int, val h: Int, val v: Int) {
        var dcTable = 0
        var acTable = 0
    }

    private class Scan(
        val width: Int,
        val height: Int,
        val components: List<Component>,
        val huffman: Map<Pair<Int, Int>, HuffmanTable>,
        val restartInterval: Int,
        val scanStart: Int,
    )

    private object Jpeg {
        /** Walks the markers up to the first start-of-scan; only baseline 8-bit frames are accepted. */
        fun parse(d: ByteArray): Scan? {
            if (d.size < 4 || (d[0].toInt() and 0xFF) != 0xFF || (d[1].toInt() and 0xFF) != 0xD8) return null
            var i = 2
            var width = 0
            var height = 0
            var components: List<Component> = emptyList()
            var restartInterval = 0
            val huffman = HashMap<Pair<Int, Int>, HuffmanTable>()
            while (i + 3 < d.size) {
                // Bytes between segments are skipped until the next 0xFF.
                if ((d[i].toInt() and 0xFF) != 0xFF) {
                    i++
                    continue
                }
                val marker = d[i + 1].toInt() and 0xFF
                if (marker == 0xFF) {
                    i++ // fill byte
                    continue
                }
                // TEM and RSTn/SOI/EOI carry no length field.
                if (marker == 0x01 || marker in 0xD0..0xD9) {
                    i += 2
                    continue
                }
                if (i + 3 >= d.size) return null
                val length = ((d[i + 2].toInt() and 0xFF) shl 8) or (d[i + 3].toInt() and 0xFF)
                val payload = i + 4
                val end = i + 2 + length
                // The length counts its own two bytes, so 2 means an empty payload and anything
                // smaller is invalid.
                if (end > d.size || length < 2) return null
                when (marker) {
                    0xC0 -> { // SOF0: baseline frame
                        if (payload + 6 > d.size) return null
                        if ((d[payload].toInt() and 0xFF) != 8) return null
                        height = ((d[payload + 1].toInt() and 0xFF) shl 8) or (d[payload + 2].toInt() and 0xFF)
                        width = ((d[payload + 3].toInt() and 0xFF) shl 8) or (d[payload + 4].toInt() and 0xFF)
                        val count = d[payload + 5].toInt() and 0xFF
                        if (count != 1 && count != 3) return null
                        val list = ArrayList<Component>(count)
                        for (c in 0 until count) {
                            val at = payload + 6 + c * 3
                            if (at + 2 >= d.size) return null
                            val hv = d[at + 1].toInt() and 0xFF
                            list.add(Component(d[at].toInt() and 0xFF, hv shr 4, hv and 0xF))
                        }
                        // A zero sampling factor would make the MCU size zero.
                        if (list.any { it.h <= 0 || it.v <= 0 }) return null
                        components = list
                    }
                    // Every other SOF type: not a baseline Huffman frame.
                    0xC1, 0xC2, 0xC3, 0xC5, 0xC6, 0xC7, 0xC9, 0xCA, 0xCB, 0xCD, 0xCE, 0xCF -> return null
                    0xC4 -> { // DHT: one or more Huffman tables
                        var p = payload
                        while (p < end) {
                            val tc = (d[p].toInt() and 0xFF) shr 4
                            val th = d[p].toInt() and 0xFF and 0xF
                            if (p + 17 > d.size) return null
                            val counts = IntArray(16) { d[p + 1 + it].toInt() and 0xFF }
                            val total = counts.sum()
                            if (p + 17 + total > d.size) return null
                            val values = IntArray(total) { d[p + 17 + it].toInt() and 0xFF }
                            // tc 0 is DC and 1 is AC, matching the keys looked up in crop. A later
                            // table with the same class and id replaces the earlier one.
                            huffman[tc to th] = HuffmanTable(counts, values)
                            p += 17 + total
                        }
                    }
                    0xDA -> { // SOS: bind table selectors, entropy data follows the header
                        val count = d[payload].toInt() and 0xFF
                        for (c in 0 until count) {
                            val at = payload + 1 + c * 2
                            if (at + 1 >= d.size) return null
                            val id = d[at].toInt() and 0xFF
                            val tables = d[at + 1].toInt() and 0xFF
                            // SOS must come after SOF and name a component that SOF declared.
                            val component = components.firstOrNull { it.id == id } ?: return null
                            component.dcTable = tables shr 4
                            component.acTable = tables and 0xF
                        }
                        return if (components.isNotEmpty() && width > 0 && height > 0) {
                            // Entropy-coded data starts right after the SOS header.
                            Scan(width, height, components, huffman, restartInterval, end)
                        } else {
                            null
                        }
                    }
                    0xDD -> // DRI
                        restartInterval = ((d[payload].toInt() and 0xFF) shl 8) or (d[payload + 1].toInt() and 0xFF)
                }
                i = end
            }
            // Reaching the end without an SOS means there is nothing to decode.
            return null
        }
    }

    /** Canonical Huffman decoding table built from the DHT code-length counts. */
    private class HuffmanTable(counts: IntArray, values: IntArray) {
        private val minCode = IntArray(17)
        private val maxCode = IntArray(17) { -1 }
        private val valuePointer = IntArray(17)
        private val symbols = values

        init {
            var code = 0
            var k = 0
            // Canonical codes: each length continues counting from the previous one and then
            // doubles. Counts of 0 at length 1 and 2 at length 2 give codes 00 and 01.
            for (length in 1..16) {
                valuePointer[length] = k
                minCode[length] = code
                code += counts[length - 1]
                k += counts[length - 1]
                // -1 marks a length with no codes, so decode keeps reading bits.
                maxCode[length] = if (counts[length - 1] > 0) code - 1 else -1
                code = code shl 1
            }
        }

        fun decode(reader: BitReader): Int? {
            var code = 0
            for (length in 1..16) {
                // Bits are read most significant first.
                code = (code shl 1) or reader.bit()
                if (maxCode[length] >= 0 && code <= maxCode[length]) {
                    val index = valuePointer[length] + (code - minCode[length])
                    return if (index in symbols.indices) symbols[index] else null
                }
            }
            return null
        }
    }

    private class BitReader(private val d: ByteArray, start: Int) {
        private var pos = start
        private var current = 0
        private var remaining = 0

        fun bit(): Int {
            if (remaining == 0) {
                current = nextByte()
                remaining = 8
            }
            remaining--
            return (current shr remaining) and 1
        }

        fun bits(n: Int): Int {
            var v = 0
            repeat(n) { v = (v shl 1) or bit() }
            return v
        }

        // Unstuffs 0xFF00; at a marker or past the end it keeps feeding 1-bits.
        private fun nextByte(): Int {
            // At a marker or past the end, pos is not advanced, so every later read yields 0xFF
            // again and a truncated scan runs into a failed Huffman decode rather than off the
            // array.
            if (pos >= d.size) return 0xFF
            val b = d[pos].toInt() and 0xFF
            if (b == 0xFF) {
                // A 0xFF as the last byte is treated like an end marker.
                val next = if (pos + 1 < d.size) d[pos + 1].toInt() and 0xFF else 0xD9
                if (next == 0) {
                    pos += 2
                    return 0xFF
                }
                return 0xFF
            }
            pos++
            return b
        }
    }
}
