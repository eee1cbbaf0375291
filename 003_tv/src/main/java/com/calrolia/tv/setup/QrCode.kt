/*
 * Turns a string's UTF-8 bytes into a square QR module grid. The bytes become a padded codeword
 * stream, which is split into blocks, given Reed-Solomon check codewords and interleaved. The
 * result is then laid out around the fixed finder, timing and alignment patterns. Two parallel
 * row-major boolean arrays hold the grid: one stores dark/light, the other marks function modules
 * so that codeword placement and masking skip them. All eight masks are tried on copies of the
 * unmasked grid, and the copy with the lowest penalty is returned as a QrMatrix.
 */
package com.calrolia.tv.setup

import kotlin.math.abs

/**
 * Minimal QR encoder supporting versions 1-6, byte mode, and error-correction level M.
 * The mask is chosen by penalty score.
 */
internal object QrCode {

    // Capacities at EC level M: total codewords, error-correction codewords per block, and
    // block count. Indexed by version-1.
    private val TOTAL = intArrayOf(26, 44, 70, 100, 134, 172)
    /**
     * Example: version 4 has 100 codewords and 2 blocks of 18 EC codewords, leaving 64 data
     * codewords and 62 payload bytes.
     */
    private val ECPB = intArrayOf(10, 16, 26, 18, 24, 16)
    private val BLOCKS = intArrayOf(1, 1, 1, 2, 2, 4)

    /** Longest payload supported, in bytes (version 6 at EC level M). */
    const val MAX_BYTES = 106

    /**
     * EXP has 512 entries so that a sum of two logs (at most 254 + 254) can index it directly
     * without reducing modulo 255.
     */
    private val EXP = IntArray(512)
    private val LOG = IntArray(256)

    /**
     * Builds successive powers of 2 in GF(256), reducing by 0x11D whenever bit 8 is set. LOG[0] is
     * never read because mul returns early on zero.
     */
    init {
        var x = 1
        for (i in 0 until 255) {
            EXP[i] = x
            LOG[x] = i
            x = x shl 1
            if (x and 0x100 != 0) x = x xor 0x11D
        }
        for (i in 255 until 512) EXP[i] = EXP[i - 255]
    }

    /** Returns null when [text] is empty or too long to encode at version 6 / level M. */
    fun encode(text: String): QrMatrix? {
        val payload = text.encodeToByteArray()
        if (payload.isEmpty() || payload.size > MAX_BYTES) return null
        // Picks the smallest version that fits. Example: 20 bytes exceeds version 1 (26 - 10 - 2 =
        // 14) but fits version 2 (44 - 16 - 2 = 26).
        val version = (1..6).firstOrNull { payload.size <= byteCapacity(it) } ?: return null

        val data = interleave(version, bitStream(version, payload))
        // 21 modules for version 1, up to 41 for version 6.
        val size = 17 + 4 * version
        val fixed = BooleanArray(size * size)
        val reserved = BooleanArray(size * size)
        drawFunctionPatterns(size, version, fixed, reserved)
        // Function patterns must already be marked in reserved, or data bits would overwrite them.
        placeCodewords(size, fixed, reserved, data)

        // Try every mask and keep the one with the lowest penalty.
        var best: BooleanArray? = null
        var bestPenalty = Int.MAX_VALUE
        var bestMask = 0
        for (mask in 0 until 8) {
            // Each mask starts from a fresh copy of the unmasked grid, since masking flips modules
            // in place.
            val candidate = fixed.copyOf()
            applyMask(size, candidate, reserved, mask)
            // Format bits depend on the mask and are drawn before scoring, so the penalty covers
            // the finished symbol.
            drawFormat(size, candidate, reserved, mask)
            val penalty = penalty(size, candidate)
            // Strict comparison means a tie keeps the lower mask number.
            if (penalty < bestPenalty) {
                bestPenalty = penalty
                best = candidate
                bestMask = mask
            }
        }
        val chosen = best ?: return null
        drawFormat(size, chosen, reserved, bestMask)
        return QrMatrix(size, chosen, version)
    }

    private fun totalCodewords(v: Int) = TOTAL[v - 1]
    private fun ecPerBlock(v: Int) = ECPB[v - 1]
    private fun blockCount(v: Int) = BLOCKS[v - 1]
    private fun dataCodewords(v: Int) = totalCodewords(v) - ecPerBlock(v) * blockCount(v)
    /**
     * Two codewords are set aside for the 4-bit mode indicator and the 8-bit character count.
     */
    private fun byteCapacity(v: Int) = dataCodewords(v) - 2

    /**
     * Only one alignment pattern is drawn per version. The -1 for version 1 is never used because
     * drawing checks version >= 2. Example: version 2 gives 18, which is size 25 minus 7.
     */
    private fun alignmentCentre(version: Int): Int = intArrayOf(-1, 18, 22, 26, 30, 34)[version - 1]

    // Data stream --------------------------------------------------------------------------

    private fun bitStream(version: Int, payload: ByteArray): IntArray {
        val bits = BitBuffer()
        bits.append(0b0100, 4) // byte mode
        // The 8-bit count holds every accepted length, since MAX_BYTES is below 256.
        bits.append(payload.size, 8) // character count
        for (b in payload) bits.append(b.toInt() and 0xFF, 8)

        val capacityBits = dataCodewords(version) * 8
        // The terminator is up to four zero bits, or fewer (even none) when the capacity is nearly
        // full.
        repeat(minOf(4, capacityBits - bits.size)) { bits.append(0, 1) } // terminator
        while (bits.size % 8 != 0) bits.append(0, 1)
        var pad = 0xEC
        // Remaining whole bytes alternate 0xEC, 0x11, 0xEC… until the data capacity is reached.
        while (bits.size < capacityBits) {
            bits.append(pad, 8)
            pad = if (pad == 0xEC) 0x11 else 0xEC
        }
        return bits.toCodewords()
    }

    /** Splits [data] into blocks, adds error-correction codewords, and interleaves. */
    private fun interleave(version: Int, data: IntArray): IntArray {
        val n = blockCount(version)
        val eccLen = ecPerBlock(version)
        val shortLen = data.size / n
        // When the codewords do not divide evenly, the remainder gives that many blocks one extra
        // codeword.
        val longBlocks = data.size % n

        val dataBlocks = ArrayList<IntArray>(n)
        val eccBlocks = ArrayList<IntArray>(n)
        var offset = 0
        for (b in 0 until n) {
            // The last longBlocks blocks are the longer ones.
            val len = shortLen + if (b >= n - longBlocks) 1 else 0
            val block = data.copyOfRange(offset, offset + len)
            offset += len
            dataBlocks.add(block)
            eccBlocks.add(reedSolomon(block, eccLen))
        }

        val out = ArrayList<Int>(totalCodewords(version))
        // Emits codeword i of each block in turn, skipping blocks that are already exhausted. All
        // check codewords follow, in the same round-robin order.
        for (i in 0 until dataBlocks.maxOf { it.size }) {
            for (block in dataBlocks) if (i < block.size) out.add(block[i])
        }
        for (i in 0 until eccLen) for (block in eccBlocks) out.add(block[i])
        return out.toIntArray()
    }

    // Reed-Solomon over GF(256) --------------------------------------------------------------

    private fun mul(a: Int, b: Int): Int {
        if (a == 0 || b == 0) return 0
        // Multiplication becomes addition of discrete logs.
        return EXP[LOG[a] + LOG[b]]
    }

    /**
     * Multiplies (x + α^i) for i = 0 until degree, with coefficients highest power first and a
     * leading 1. The result has degree + 1 entries.
     */
    private fun generator(degree: Int): IntArray {
        var poly = intArrayOf(1)
        for (i in 0 until degree) {
            val next = IntArray(poly.size + 1)
            for (j in poly.indices) {
                next[j] = next[j] xor mul(poly[j], 1)
                // The shift into next[j] is the x term, and the EXP[i] product is the α^i term. In
                // GF(256), addition is xor.
                next[j + 1] = next[j + 1] xor mul(poly[j], EXP[i])
            }
            poly = next
        }
        return poly
    }

    /** Error-correction codewords for one block (remainder of data x^degree / generator). */
    internal fun reedSolomon(data: IntArray, degree: Int): IntArray {
        val gen = generator(degree)
        val res = IntArray(degree)
        // Polynomial long division as a shift register: res holds the running remainder, and each
        // data codeword is fed in from the top.
        for (d in data) {
            val factor = d xor res[0]
            System.arraycopy(res, 1, res, 0, degree - 1)
            res[degree - 1] = 0
            // gen[0] is the leading 1, whose product would only cancel the term shifted out, so it
            // is skipped.
            for (j in 0 until degree) res[j] = res[j] xor mul(gen[j + 1], factor)
        }
        return res
    }

    // Matrix construction --------------------------------------------------------------------

    private fun drawFunctionPatterns(size: Int, version: Int, m: BooleanArray, fn: BooleanArray) {
        // Finder patterns plus separators in the three corners.
        for ((cx, cy) in listOf(0 to 0, size - 7 to 0, 0 to size - 7)) {
            // The range -1..7 adds a one-module light separator ring. Positions that fall outside
            // the grid are dropped by setFunctionModule.
            for (dy in -1..7) for (dx in -1..7) {
                val x = cx + dx
                val y = cy + dy
                val inside = dx in 0..6 && dy in 0..6
                val dark = inside && (dx == 0 || dx == 6 || dy == 0 || dy == 6 ||
                    (dx in 2..4 && dy in 2..4))
                setFunctionModule(size, m, fn, x, y, dark)
            }
        }

        // Timing patterns along row 6 and column 6.
        for (i in 8 until size - 8) {
            // Alternates starting dark at index 8, the first module after the finder and
            // separator.
            setFunctionModule(size, m, fn, i, 6, i % 2 == 0)
            setFunctionModule(size, m, fn, 6, i, i % 2 == 0)
        }

        // Alignment pattern (version 2+).
        if (version >= 2) {
            val c = alignmentCentre(version)
            // 5x5 pattern: a dark outer ring, a light ring, and a dark centre.
            for (dy in -2..2) for (dx in -2..2) {
                setFunctionModule(
                    size, m, fn, c + dx, c + dy,
                    dx == -2 || dx == 2 || dy == -2 || dy == 2 || (dx == 0 && dy == 0)
                )
            }
        }

        // Reserve format-information modules (filled in after masking).
        setFunctionModule(size, m, fn, 8, size - 8, true) // always-dark module
        // Reserves row 8 and column 8 next to the top-left finder, skipping index 6 where the
        // timing patterns run.
        for (i in 0..8) {
            if (i != 6) {
                setFunctionModule(size, m, fn, 8, i, false)
                setFunctionModule(size, m, fn, i, 8, false)
            }
        }
        for (i in 0..7) setFunctionModule(size, m, fn, size - 1 - i, 8, false)
        for (i in 0..6) setFunctionModule(size, m, fn, 8, size - 1 - i, false)
        setFunctionModule(size, m, fn, 8, size - 8, true)
    }

    private fun setFunctionModule(size: Int, m: BooleanArray, fn: BooleanArray, x: Int, y: Int, dark: Boolean) {
        // Clipping lets the finder loop draw separators at -1 and size without bounds checks.
        if (x !in 0 until size || y !in 0 until size) return
        m[y * size + x] = dark
        fn[y * size + x] = true
    }

    /**
     * Fills the grid in two-column strips from the right edge, alternating upward and downward.
     * The right column of each row comes first. Bits are read most significant first, and free
     * modules left over after the last bit stay light.
     */
    private fun placeCodewords(size: Int, m: BooleanArray, fn: BooleanArray, codewords: IntArray) {
        var bit = 0
        val total = codewords.size * 8
        var upward = true
        var column = size - 1
        while (column > 0) {
            // The vertical timing column is stepped over, so the strips become 20/19 … 8/7, then
            // 5/4, 3/2, 1/0 for size 21.
            if (column == 6) column--
            for (row in 0 until size) {
                val y = if (upward) size - 1 - row else row
                for (dx in 0..1) {
                    val x = column - dx
                    if (fn[y * size + x]) continue
                    // Example: bit 10 is bit 5 of codewords[1], counting 7 down to 0.
                    val dark = bit < total && (codewords[bit / 8] shr (7 - bit % 8)) and 1 == 1
                    m[y * size + x] = dark
                    bit++
                }
            }
            upward = !upward
            column -= 2
        }
    }

    /**
     * A true result means the module is flipped.
     */
    internal fun maskAt(mask: Int, x: Int, y: Int): Boolean = when (mask) {
        0 -> (x + y) % 2 == 0
        1 -> y % 2 == 0
        2 -> x % 3 == 0
        3 -> (x + y) % 3 == 0
        4 -> (y / 2 + x / 3) % 2 == 0
        5 -> ((x * y) % 2 + (x * y) % 3) == 0
        6 -> ((x * y) % 2 + (x * y) % 3) % 2 == 0
        else -> ((x + y) % 2 + (x * y) % 3) % 2 == 0
    }

    private fun applyMask(size: Int, m: BooleanArray, fn: BooleanArray, mask: Int) {
        for (y in 0 until size) for (x in 0 until size) {
            // Function modules are never masked.
            if (!fn[y * size + x] && maskAt(mask, x, y)) m[y * size + x] = !m[y * size + x]
        }
    }

    // Format information --------------------------------------------------------------------

    internal fun formatBits(mask: Int): Int {
        // EC level M is 00; mask follows.
        val data = 0 or mask
        // The 5-bit data is level M (00) followed by the 3-bit mask. Shifting it left 10 prepares
        // the BCH remainder.
        var rem = data shl 10
        // Cancels bits 14 down to 10 with the shifted generator 0x537, leaving a 10-bit remainder.
        for (i in 4 downTo 0) if ((rem shr (i + 10)) and 1 == 1) rem = rem xor (0x537 shl i)
        // Example: mask 0 gives data 0 and remainder 0, so the result is 0x5412.
        return ((data shl 10) or rem) xor 0x5412
    }

    private fun drawFormat(size: Int, m: BooleanArray, fn: BooleanArray, mask: Int) {
        val bits = formatBits(mask)
        // One copy around the top-left finder…
        for (i in 0..5) setFormatModule(m, size, fn, 8, i, (bits shr i) and 1 == 1)
        setFormatModule(m, size, fn, 8, 7, (bits shr 6) and 1 == 1)
        setFormatModule(m, size, fn, 8, 8, (bits shr 7) and 1 == 1)
        setFormatModule(m, size, fn, 7, 8, (bits shr 8) and 1 == 1)
        for (i in 9..14) setFormatModule(m, size, fn, 14 - i, 8, (bits shr i) and 1 == 1)
        // …and one split between the other two finders.
        for (i in 0..7) setFormatModule(m, size, fn, size - 1 - i, 8, (bits shr i) and 1 == 1)
        for (i in 8..14) setFormatModule(m, size, fn, 8, size - 15 + i, (bits shr i) and 1 == 1)
        setFormatModule(m, size, fn, 8, size - 8, true)
    }

    /**
     * No clipping here: every coordinate drawFormat passes lies within a grid of 21 or more
     * modules.
     */
    private fun setFormatModule(m: BooleanArray, size: Int, fn: BooleanArray, x: Int, y: Int, dark: Boolean) {
        m[y * size + x] = dark
        fn[y * size + x] = true
    }

    // Penalty scoring ------------------------------------------------------------------------

    private fun penalty(size: Int, m: BooleanArray): Int {
        var score = 0
        // Runs of five or more in a line, horizontally and vertically.
        for (i in 0 until size) {
            var runRow = 1
            var runCol = 1
            for (j in 1 until size) {
                runRow = if (darkAt(m, size, j, i) == darkAt(m, size, j - 1, i)) runRow + 1 else 1
                // A run of five scores 3 and each further module adds 1, so a run of 7 scores 5.
                // Row i and column i are scanned in the same pass.
                if (runRow == 5) score += 3 else if (runRow > 5) score++
                runCol = if (darkAt(m, size, i, j) == darkAt(m, size, i, j - 1)) runCol + 1 else 1
                if (runCol == 5) score += 3 else if (runCol > 5) score++
            }
        }
        // 2x2 blocks of one colour.
        for (y in 0 until size - 1) for (x in 0 until size - 1) {
            val c = darkAt(m, size, x, y)
            if (c == darkAt(m, size, x + 1, y) && c == darkAt(m, size, x, y + 1) &&
                c == darkAt(m, size, x + 1, y + 1)
            ) score += 3
        }
        // 1:1:3:1:1 finder-like patterns.
        val pattern = booleanArrayOf(true, false, true, true, true, false, true, false, false, false, false)
        val reversed = pattern.reversedArray()
        for (y in 0 until size) {
            for (x in 0 until size - 10) {
                var fwd = true
                var rev = true
                for (k in 0 until 11) {
                    if (darkAt(m, size, x + k, y) != pattern[k]) fwd = false
                    if (darkAt(m, size, x + k, y) != reversed[k]) rev = false
                }
                if (fwd || rev) score += 40
            }
        }
        for (x in 0 until size) {
            for (y in 0 until size - 10) {
                var fwd = true
                var rev = true
                for (k in 0 until 11) {
                    if (darkAt(m, size, x, y + k) != pattern[k]) fwd = false
                    if (darkAt(m, size, x, y + k) != reversed[k]) rev = false
                }
                if (fwd || rev) score += 40
            }
        }
        // Dark/light balance.
        val dark = m.count { it }
        // Integer percent, so 46–54% dark scores 0 and 57% scores 10.
        val percent = dark * 100 / (size * size)
        score += (abs(percent - 50) / 5) * 10
        return score
    }

    private fun darkAt(m: BooleanArray, size: Int, x: Int, y: Int): Boolean = m[y * size + x]

    private class BitBuffer {
        private val bits = ArrayList<Int>()

        val size: Int get() = bits.size

        fun append(value: Int, length: Int) {
            // Appends the low length bits of value, most significant first.
            for (i in length - 1 downTo 0) bits.add((value shr i) and 1)
        }

        fun toCodewords(): IntArray {
            // Any trailing partial byte is dropped. bitStream has already padded the stream to a
            // byte boundary.
            val out = IntArray(bits.size / 8)
            for (i in out.indices) {
                var b = 0
                for (j in 0..7) b = (b shl 1) or bits[i * 8 + j]
                out[i] = b
            }
            return out
        }
    }
}
