package com.calrolia.tv.comics

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.zip.Inflater

object PdfComic {
    private val PAD: ByteArray = byteArrayOf(40, (-65).toByte(), 78, 94, 78, 117, (-118).toByte(), 65, 100, 0, 78, 86, (-1).toByte(), (-6).toByte(), 1, 8, 46, 46, 0, (-74).toByte(), (-48).toByte(), 104, 62, (-128).toByte(), 47, 12, (-87).toByte(), (-2).toByte(), 100, 83, 105, 122)
    private const val MAX_DEPTH = 60
    private const val MAX_DICT_BYTES = 65536
    private val SOI: ByteArray = byteArrayOf((-1).toByte(), (-40).toByte())
    private val EOI: ByteArray = byteArrayOf((-1).toByte(), (-39).toByte())
    private const val SCAN_WINDOW = 1048576
    private const val SCAN_OVERLAP = 512
    private const val TRAILER_TAIL = 8192
    private const val DICT_PROBE = 4096
    private const val MAX_PAGES = 5000
    private const val MAX_WALK_READS = 20000
    private const val MAX_FALLBACK_PROBES = 4000
    private const val MAX_XREF_SUBSECTION = 200000
    private const val MAX_XREF_TOTAL = 500000
    private const val DICT_CACHE_ENTRIES = 96
    private const val DICT_CACHE_BYTES = 1048576
    private const val WINDOW_BYTES = 8192
    private const val COVER_PAGE_TRIES = 3

    /**
     * Tries pages in order and returns the first one that yields a JPEG. A failure on one page
     * makes it return null so the next page is tried. Cancellation, I/O errors and
     * OutOfMemoryError still propagate.
     */
    fun cover(data: ByteArray): ByteArray? =
        try {
            val doc = PdfComic.Doc(data)
            doc.pageOrder().firstNotNullOfOrNull { n ->
                try {
                    doc.pageJpeg(n)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: IOException) {
                    throw e
                } catch (e: OutOfMemoryError) {
                    throw e
                } catch (e: Throwable) {
                    null
                }
            } ?: doc.fallbackImages(1).firstOrNull()
        } catch (e: CancellationException) {
            throw e
        } catch (e: IOException) {
            throw e
        } catch (e: OutOfMemoryError) {
            throw e
        } catch (e: Throwable) {
            null
        }

    /**
     * Prefers the page order. If that is empty, it falls back to standalone image objects, and the
     * true flag marks this mode.
     */
    fun open(data: ByteArray): Pages? =
        try {
            val doc = PdfComic.Doc(data)
            val order = doc.pageOrder()
            if (order.isNotEmpty()) Pages(doc, order, false)
            else doc.imageObjectNumbers().takeIf { it.isNotEmpty() }?.let { Pages(doc, it, true) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: IOException) {
            throw e
        } catch (e: OutOfMemoryError) {
            throw e
        } catch (e: Throwable) {
            null
        }

    // RC4 stream cipher; encrypting and decrypting are the same operation.
    internal fun rc4(key: ByteArray, data: ByteArray): ByteArray {
        val s = IntArray(256) { it }
        var j = 0
        for (i in 0 until 256) {
            // Requires a non-empty key, since key.size is used as a modulus.
            j = (j + s[i] + (key[i % key.size].toInt() and 255)) and 255
            val t = s[i]; s[i] = s[j]; s[j] = t
        }
        val out = ByteArray(data.size)
        var i = 0
        j = 0
        for (k in data.indices) {
            i = (i + 1) and 255
            j = (j + s[i]) and 255
            val t = s[i]; s[i] = s[j]; s[j] = t
            out[k] = (data[k].toInt() xor s[(s[i] + s[j]) and 255]).toByte()
        }
        return out
    }

    private fun md5(vararg parts: ByteArray): ByteArray {
        val d = MessageDigest.getInstance("MD5")
        for (p in parts) d.update(p)
        return d.digest()
    }

    /**
     * Little-endian byte order, e.g. 0x01020304 becomes 04 03 02 01.
     */
    private fun le32(value: Int) = byteArrayOf(
        (value and 255).toByte(),
        (value ushr 8 and 255).toByte(),
        (value ushr 16 and 255).toByte(),
        (value ushr 24 and 255).toByte()
    )

    /**
     * Matches indirect references such as "12 0 R" and keeps only the object number (12). The
     * generation number is ignored.
     */
    private fun refs(blob: String): List<Int> =
        Regex("""(\d+)\s+\d+\s+R""").findAll(blob).map { it.groupValues[1].toInt() }.toList()

    /**
     * Returns fallback when the key is missing. Parsing goes through Long, so digits beyond Long
     * range also give fallback.
     */
    private fun intField(dict: String, key: String, fallback: Int): Int =
        Regex(Regex.escape(key) + """\s*(-?\d+)""").find(dict)?.groupValues?.get(1)?.toLongOrNull()?.toInt() ?: fallback

    private fun stringField(dict: String, key: String): ByteArray? {
        val k = dict.indexOf(key).takeIf { it != -1 } ?: return null
        var j = k + key.length
        // Skips whitespace between the key and the start of its string value.
        while (j < dict.length && dict[j] in " \r\n\t") j++
        return readString(dict, j)
    }

    // Reads a hex string (<...>) or a literal string ((...)) starting at [start].
    private fun readString(d: String, start: Int): ByteArray? {
        if (start >= d.length) return null
        if (d[start] == '<') {
            val end = d.indexOf('>', start).takeIf { it != -1 } ?: return null
            return runCatching { hexToBytes(d.substring(start + 1, end)) }.getOrNull()
        }
        if (d[start] != '(') return null
        var i = start + 1
        var depth = 1
        val out = ByteArrayOutputStream()
        val escapes = mapOf('n' to 10, 'r' to 13, 't' to 9, 'b' to 8, 'f' to 12, '(' to 40, ')' to 41, '\\' to 92)
        while (i < d.length) {
            when (val c = d[i]) {
                '\\' -> {
                    val next = if (i + 1 < d.length) d[i + 1] else 0.toChar()
                    val mapped = escapes[next]
                    if (mapped != null) {
                        out.write(mapped)
                        i += 2
                    } else {
                        // Octal escapes take at most three digits, e.g. \101 gives 65. The masking
                        // keeps \777 within one byte (255).
                        val octal = Regex("^[0-7]{1,3}").find(d.substring(i + 1, minOf(d.length, i + 4)))
                        if (octal != null) {
                            out.write(octal.value.toInt(8) and 255)
                            i += 1 + octal.value.length
                        } else i += 2
                    }
                }
                '(' -> { depth++; out.write(c.code); i++ }
                ')' -> {
                    depth--
                    if (depth == 0) return out.toByteArray()
                    out.write(c.code); i++
                }
                else -> { out.write(c.code and 255); i++ }
            }
        }
        // Unterminated string: returns whatever was read so far.
        return out.toByteArray()
    }

    private fun hexToBytes(hex: String): ByteArray {
        val clean = hex.filterNot { it.isWhitespace() }
        // An odd-length hex string gets a trailing 0, so "ABC" becomes AB C0. Non-hex characters
        // count as 0.
        val even = if (clean.length % 2 == 0) clean else clean + "0"
        return ByteArray(even.length / 2) { ((hexDigit(even[it * 2]) shl 4) or hexDigit(even[it * 2 + 1])).toByte() }
    }

    private fun hexDigit(c: Char): Int = when (c) {
        in '0'..'9' -> c - '0'
        in 'a'..'f' -> c - 'a' + 10
        in 'A'..'F' -> c - 'A' + 10
        else -> 0
    }

    /**
     * Counts "<<" and ">>" pairs and returns the text through the ">>" that brings depth back to
     * 0. If that never happens, it returns the rest of blob.
     */
    private fun balancedDict(blob: String, start: Int): String {
        var i = start
        var depth = 0
        while (i < blob.length - 1) {
            if (blob[i] == '<' && blob[i + 1] == '<') { depth++; i += 2 }
            else if (blob[i] == '>' && blob[i + 1] == '>') {
                depth--; i += 2
                if (depth == 0) return blob.substring(start, i)
            } else i++
        }
        return blob.substring(start)
    }

    internal fun trimJpeg(data: ByteArray): ByteArray? {
        val start = when {
            data.size >= 2 && data[0] == SOI[0] && data[1] == SOI[1] -> 0
            else -> indexOf(data, SOI, 0).takeIf { it >= 0 } ?: return null
        }
        // Ends at the last EOI, and the copy includes those two bytes. If there is no EOI, end is
        // -1, which is below start, so the result is null.
        val end = lastIndexOf(data, EOI)
        return if (end < start) null else data.copyOfRange(start, end + 2)
    }

    private fun indexOf(data: ByteArray, needle: ByteArray, from: Int): Int {
        // If needle is longer than data, the range is empty and the result is -1.
        outer@ for (i in from..data.size - needle.size) {
            for (j in needle.indices) if (data[i + j] != needle[j]) continue@outer
            return i
        }
        return -1
    }

    private fun lastIndexOf(data: ByteArray, needle: ByteArray): Int {
        outer@ for (i in data.size - needle.size downTo 0) {
            for (j in needle.indices) if (data[i + j] != needle[j]) continue@outer
            return i
        }
        return -1
    }

    private fun inflate(payload: ByteArray, cap: Int = 64 shl 20): ByteArray? {
        val inflater = Inflater()
        return try {
            inflater.setInput(payload)
            // The first buffer is twice the payload size, at least 1024 bytes, and never above
            // cap.
            var out = ByteArray(minOf(cap, maxOf(1024, payload.size * 2)))
            var written = 0
            while (!inflater.finished()) {
                if (written == out.size) {
                    // Output that would exceed cap is rejected rather than truncated.
                    if (out.size >= cap) return null
                    out = out.copyOf(minOf(cap, out.size * 2))
                }
                val n = inflater.inflate(out, written, out.size - written)
                // Zero output with the stream unfinished means more input or a preset dictionary
                // is needed. Stopping here avoids an endless loop.
                if (n == 0) break
                written += n
            }
            if (written == 0) null else out.copyOf(written)
        } catch (e: OutOfMemoryError) {
            throw e
        } catch (expected: Throwable) {
            null
        } finally {
            // Releases the Inflater's native memory on every path.
            inflater.end()
        }
    }

}
