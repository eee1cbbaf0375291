/*
 * Extracts JPEG page images from PDF comics, either from a whole byte array (Doc, Pages) or
 * through a ByteRangeSource read piece by piece (RangedDoc, RangedPages, WindowReader). Both paths
 * find indirect objects by their "N G obj" headers and follow the catalog's /Pages tree to get
 * page order. For each page they climb to its inherited /Resources, list the /XObject references,
 * and decode a /DCTDecode image stream. Decoding decrypts with RC4 when a standard-handler key can
 * be derived, inflates when /FlateDecode is also listed, and trims the bytes to the JPEG markers.
 * When no page order is found, image objects are served in ascending object-number order instead.
 * RangedDoc first follows the classic xref chain and falls back to scanning the file in
 * overlapping chunks.
 */
package com.calrolia.tv.comics

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.zip.Inflater
import kotlin.math.min
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

object PdfComic {
    /**
     * Fixed 32-byte constant fed first into the file-key MD5 in standardKey.
     */
    private val PAD: ByteArray = byteArrayOf(40, (-65).toByte(), 78, 94, 78, 117, (-118).toByte(), 65, 100, 0, 78, 86, (-1).toByte(), (-6).toByte(), 1, 8, 46, 46, 0, (-74).toByte(), (-48).toByte(), 104, 62, (-128).toByte(), 47, 12, (-87).toByte(), (-2).toByte(), 100, 83, 105, 122)
    /**
     * Bounds recursion depth in the page-tree walks and the number of /Parent hops in resources.
     */
    private const val MAX_DEPTH = 60
    /**
     * Upper limit on the dictionary text kept per object, in both Doc.objDict and RangedDoc.body.
     */
    private const val MAX_DICT_BYTES = 65536
    /**
     * JPEG start-of-image marker; trimJpeg keeps bytes from the first occurrence.
     */
    private val SOI: ByteArray = byteArrayOf((-1).toByte(), (-40).toByte())
    /**
     * JPEG end-of-image marker; trimJpeg keeps bytes through the last occurrence.
     */
    private val EOI: ByteArray = byteArrayOf((-1).toByte(), (-39).toByte())
    private const val SCAN_WINDOW = 1048576
    /**
     * Extra bytes read past each CHUNK in fromScan, so an object header that crosses a chunk
     * boundary is still matched whole.
     */
    private const val SCAN_OVERLAP = 512
    private const val TRAILER_TAIL = 8192
    /**
     * Size of the first read in RangedDoc.body, which must hold the object header and usually the
     * whole dictionary.
     */
    private const val DICT_PROBE = 4096
    /**
     * Caps the ranged page walk, the fast-path /Kids list and the fallback image list.
     */
    private const val MAX_PAGES = 5000
    /**
     * Budget of uncached object-body reads for one RangedDoc over its whole life, not per walk.
     */
    private const val MAX_WALK_READS = 20000
    /**
     * At most this many objects are inspected when listing fallback image objects.
     */
    private const val MAX_FALLBACK_PROBES = 4000
    /**
     * Largest entry count accepted in one xref subsection header.
     */
    private const val MAX_XREF_SUBSECTION = 200000
    /**
     * Largest object table accepted from the whole xref chain.
     */
    private const val MAX_XREF_TOTAL = 500000
    private const val DICT_CACHE_ENTRIES = 96
    private const val DICT_CACHE_BYTES = 1048576
    /**
     * Minimum read size kept by WindowReader, so nearby small reads are answered from memory.
     */
    private const val WINDOW_BYTES = 8192
    /**
     * coverRanged tries at most this many leading pages.
     */
    private const val COVER_PAGE_TRIES = 3

    /**
     * Each page attempt sits in its own parseOrNull, so a page whose decode ends in null moves on
     * to the next page. If no page yields a JPEG, the first image found by object-number scan is
     * used.
     */
    fun cover(data: ByteArray): ByteArray? =
        parseOrNull {
            val doc = PdfComic.Doc(data)
            doc.pageOrder().firstNotNullOfOrNull { n -> parseOrNull { doc.pageJpeg(n) } }
                ?: doc.fallbackImages(1).firstOrNull()
        }

    /**
     * A page tree gives viaFallback false, so jpeg decodes per page. Without one, every DCT image
     * object becomes a "page" with viaFallback true. The result is null when neither is found.
     */
    fun open(data: ByteArray): Pages? =
        parseOrNull {
            val doc = PdfComic.Doc(data)
            val order = doc.pageOrder()
            if (order.isNotEmpty()) Pages(doc, order, false)
            else doc.imageObjectNumbers().takeIf { it.isNotEmpty() }?.let { Pages(doc, it, true) }
        }

    // RC4 stream cipher; encrypting and decrypting are the same operation.
    internal fun rc4(key: ByteArray, data: ByteArray): ByteArray {
        // Key schedule: the identity permutation is shuffled with the key bytes, reused cyclically
        // as key[i % key.size].
        val s = IntArray(256) { it }
        var j = 0
        for (i in 0 until 256) {
            j = (j + s[i] + (key[i % key.size].toInt() and 255)) and 255
            val t = s[i]; s[i] = s[j]; s[j] = t
        }
        val out = ByteArray(data.size)
        // Keystream phase: i and j restart at zero, and each data byte is XORed with the next
        // keystream byte.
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

    /**
     * Digest of all parts in order, the same as hashing their concatenation.
     */
    private fun md5(vararg parts: ByteArray): ByteArray {
        val d = MessageDigest.getInstance("MD5")
        for (p in parts) d.update(p)
        return d.digest()
    }

    /**
     * Four bytes, least significant first, e.g. 0x01020304 gives 04 03 02 01 and -4 gives FC FF FF
     * FF.
     */
    private fun le32(value: Int) = byteArrayOf(
        (value and 255).toByte(),
        (value ushr 8 and 255).toByte(),
        (value ushr 16 and 255).toByte(),
        (value ushr 24 and 255).toByte()
    )

    /**
     * The file key of the standard security handler (V < 4, R < 5) with an empty user password,
     * from the /Encrypt dictionary [ed] and the first file ID [id0], and its length n in bytes;
     * null for another handler, version or revision, or without /O.
     */
    private fun standardKey(ed: String, id0: ByteArray): Pair<ByteArray, Int>? {
        // The check is a plain substring test anywhere in the dictionary text.
        if (!ed.contains("/Standard")) return null
        val v = intField(ed, "/V", 0)
        val r = intField(ed, "/R", 0)
        // Only V 0-3 with R 2-4 continue; V 4 or R 5 and above give null.
        if (!(v < 4 && r < 5)) return null
        // /Length is in bits and defaults to 40 when absent.
        val len = intField(ed, "/Length", 40)
        val o = stringField(ed, "/O") ?: return null
        val p = intField(ed, "/P", 0)
        // Bits to bytes, never below 5: /Length 40 gives 5, 128 gives 16.
        val n = maxOf(5, len / 8)
        // MD5 over PAD, at most the first 32 bytes of /O, /P as four little-endian bytes, and the
        // first file ID.
        var derived = md5(PAD, o.copyOfRange(0, minOf(32, o.size)), le32(p), id0)
        // From revision 3, the first n bytes are rehashed 50 more times, e.g. n 16 takes the whole
        // 16-byte digest each round.
        if (r >= 3) repeat(50) { derived = md5(derived.copyOfRange(0, minOf(n, derived.size))) }
        return derived.copyOfRange(0, minOf(n, derived.size)) to n
    }

    /**
     * An object's data decrypted with its RC4 key: MD5 of [fileKey], three bytes of [num] and two
     * of [gen] (little-endian), cut to [keyLength] + 5 bytes but never over 16 (keyLength 5 gives
     * 10, 16 gives 16). [raw] as it is when the document is not encrypted ([fileKey] null).
     */
    private fun decryptObject(fileKey: ByteArray?, keyLength: Int, num: Int, gen: Int, raw: ByteArray): ByteArray {
        val k = fileKey ?: return raw
        // Three low bytes of the object number and two of the generation: object 7 gen 0 appends
        // 07 00 00 00 00.
        val objKey = md5(k, le32(num).copyOfRange(0, 3), le32(gen).copyOfRange(0, 2)).copyOfRange(0, min(keyLength + 5, 16))
        return rc4(objKey, raw)
    }

    /**
     * Object numbers of every "N G R" in order, generations ignored: "[3 0 R 7 0 R]" gives [3, 7].
     */
    private fun refs(blob: String): List<Int> =
        Regex("""(\d+)\s+\d+\s+R""").findAll(blob).map { it.groupValues[1].toInt() }.toList()

    /**
     * First match of the key followed by an optional-sign integer. Digits too long for a Long give
     * the fallback, and Long values beyond Int range are narrowed by toInt.
     */
    private fun intField(dict: String, key: String, fallback: Int): Int =
        Regex(Regex.escape(key) + """\s*(-?\d+)""").find(dict)?.groupValues?.get(1)?.toLongOrNull()?.toInt() ?: fallback

    /**
     * Uses the first occurrence of the key and skips whitespace after it. The result is null when
     * the key is missing or no string starts there.
     */
    private fun stringField(dict: String, key: String): ByteArray? {
        val k = dict.indexOf(key).takeIf { it != -1 } ?: return null
        var j = k + key.length
        while (j < dict.length && dict[j] in " \r\n\t") j++
        return readString(dict, j)
    }

    // Reads a hex string (<...>) or a literal string ((...)) starting at [start].
    private fun readString(d: String, start: Int): ByteArray? {
        // Past the end of the text there is nothing to read.
        if (start >= d.length) return null
        // A hex string runs to the first '>'; malformed hex gives null through runCatching.
        if (d[start] == '<') {
            val end = d.indexOf('>', start).takeIf { it != -1 } ?: return null
            return runCatching { hexToBytes(d.substring(start + 1, end)) }.getOrNull()
        }
        if (d[start] != '(') return null
        var i = start + 1
        var depth = 1
        val out = ByteArrayOutputStream()
        // Named escapes mapped to their byte values, e.g. \n to 10 and \\ to 92.
        val escapes = mapOf('n' to 10, 'r' to 13, 't' to 9, 'b' to 8, 'f' to 12, '(' to 40, ')' to 41, '\\' to 92)
        while (i < d.length) {
            when (val c = d[i]) {
                '\\' -> {
                    // A trailing backslash sees a NUL character here, which matches no escape and
                    // no octal digit.
                    val next = if (i + 1 < d.length) d[i + 1] else 0.toChar()
                    val mapped = escapes[next]
                    if (mapped != null) {
                        out.write(mapped)
                        i += 2
                    } else {
                        // One to three octal digits: "\101" gives 65, and "\777" gives 511 masked
                        // to 255.
                        val octal = Regex("^[0-7]{1,3}").find(d.substring(i + 1, minOf(d.length, i + 4)))
                        if (octal != null) {
                            out.write(octal.value.toInt(8) and 255)
                            i += 1 + octal.value.length
                        } else i += 2
                    }
                }
                '(' -> { depth++; out.write(c.code); i++ }
                ')' -> {
                    // Only the ')' that brings depth back to zero ends the string; inner ones are
                    // kept.
                    depth--
                    if (depth == 0) return out.toByteArray()
                    out.write(c.code); i++
                }
                else -> { out.write(c.code and 255); i++ }
            }
        }
        // An unterminated literal returns everything read up to the end of the text.
        return out.toByteArray()
    }

    private fun hexToBytes(hex: String): ByteArray {
        val clean = hex.filterNot { it.isWhitespace() }
        // An odd digit count gets a trailing zero, so "ABC" gives AB C0.
        val even = if (clean.length % 2 == 0) clean else clean + "0"
        return ByteArray(even.length / 2) { ((hexDigit(even[it * 2]) shl 4) or hexDigit(even[it * 2 + 1])).toByte() }
    }

    /**
     * Characters that are not hex digits count as 0.
     */
    private fun hexDigit(c: Char): Int = when (c) {
        in '0'..'9' -> c - '0'
        in 'a'..'f' -> c - 'a' + 10
        in 'A'..'F' -> c - 'A' + 10
        else -> 0
    }

    /**
     * Counts "<<" against ">>" from start and returns the text through the ">>" that closes the
     * first "<<". For "<< /A << /B 1 >> >>" it returns the whole span. With no closing match it
     * returns the rest of blob, so start should point at "<<".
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
        // Leading bytes before the first SOI (e.g. a stray prefix) are skipped.
        val start = when {
            data.size >= 2 && data[0] == SOI[0] && data[1] == SOI[1] -> 0
            else -> indexOf(data, SOI, 0).takeIf { it >= 0 } ?: return null
        }
        // Trailing bytes after the last EOI are dropped; end is -1 when there is no EOI, which
        // falls below start and gives null.
        val end = lastIndexOf(data, EOI)
        // end + 2 keeps both EOI bytes.
        return if (end < start) null else data.copyOfRange(start, end + 2)
    }

    private fun indexOf(data: ByteArray, needle: ByteArray, from: Int): Int {
        // Naive search; when needle is longer than data the range is empty and the result is -1.
        outer@ for (i in from..data.size - needle.size) {
            for (j in needle.indices) if (data[i + j] != needle[j]) continue@outer
            return i
        }
        return -1
    }

    private fun lastIndexOf(data: ByteArray, needle: ByteArray): Int {
        // Scans backwards, so the match closest to the end wins.
        outer@ for (i in data.size - needle.size downTo 0) {
            for (j in needle.indices) if (data[i + j] != needle[j]) continue@outer
            return i
        }
        return -1
    }

    /**
     * Default output cap is 64 MiB; RangedDoc passes pageCap instead.
     */
    private fun inflate(payload: ByteArray, cap: Int = 64 shl 20): ByteArray? {
        val inflater = Inflater()
        return try {
            inflater.setInput(payload)
            // First buffer is twice the payload, clamped to at least 1024 and at most cap: a 100
            // KiB payload starts with 200 KiB.
            var out = ByteArray(minOf(cap, maxOf(1024, payload.size * 2)))
            var written = 0
            while (!inflater.finished()) {
                // A full buffer doubles up to cap; filling a buffer already at cap gives null.
                if (written == out.size) {
                    if (out.size >= cap) return null
                    out = out.copyOf(minOf(cap, out.size * 2))
                }
                val n = inflater.inflate(out, written, out.size - written)
                // Inflater returns 0 when it needs more input or a dictionary, so truncated data
                // ends the loop and returns what was produced.
                if (n == 0) break
                written += n
            }
            // Empty output counts as failure.
            if (written == 0) null else out.copyOf(written)
        } catch (e: OutOfMemoryError) {
            // OutOfMemoryError is rethrown; every other throwable, such as DataFormatException,
            // gives null.
            throw e
        } catch (expected: Throwable) {
            null
        } finally {
            // Releases the Inflater's native resources on every path.
            inflater.end()
        }
    }

    /** A parsed PDF document: the object index plus the (optional) RC4 key. */
    class Doc(val data: ByteArray) {
        val index = HashMap<Int, Pair<Int, Int>>() // obj# -> (bodyStart, gen)
        var key: ByteArray? = null
        /** Length in bytes of the effective Standard-handler key (n-bytes). Object keys append 5 bytes then MD5. */
        var keyLength: Int = 16

        /**
         * ISO-8859-1 maps each byte to exactly one char, so string indices equal byte offsets into
         * data.
         */
        private val text = String(data, Charsets.ISO_8859_1)
        init {
            val objRe = Regex("(\\d+)\\s+(\\d+)\\s+obj\\b")
            // A later header with the same number replaces an earlier one, so the last "N G obj"
            // in the file wins. The stored offset is just past "obj". Text that looks like a
            // header inside a stream is matched too.
            for (m in objRe.findAll(text)) index[m.groupValues[1].toInt()] = Pair(m.range.last + 1, m.groupValues[2].toInt())
            // Runs after the index is built, because it reads the /Encrypt object through objDict.
            setupCrypt()
        }

        /**
         * Text from the body start to the first "stream" or "endobj", cut at MAX_DICT_BYTES; ""
         * for numbers not in the index.
         */
        fun objDict(num: Int): String {
            val p = index[num]?.first ?: return ""
            val s = text.indexOf("stream", p); val e = text.indexOf("endobj", p)
            val cut = when { s != -1 && e != -1 -> min(s, e); s != -1 -> s; e != -1 -> e; else -> p }
            return text.substring(p, minOf(cut, p + MAX_DICT_BYTES, text.length))
        }

        fun objStream(num: Int): ByteArray? {
            val p = index[num]?.first ?: return null
            val s = text.indexOf("stream", p)
            val e = text.indexOf("endobj", p)
            // No stream keyword, or endobj coming first, means the object has no stream.
            if (s == -1 || (e != -1 && s > e)) return null
            // Skips the keyword and then one end-of-line: CRLF, CR or LF.
            var ds = s + 6
            if (ds + 1 < data.size && data[ds] == '\r'.code.toByte() && data[ds + 1] == '\n'.code.toByte()) ds += 2
            else if (ds < data.size && (data[ds] == '\r'.code.toByte() || data[ds] == '\n'.code.toByte())) ds++
            val dict = text.substring(p, s)
            val len = intField(dict, "/Length", -1)
            // A direct /Length is trusted, clamped to the file end. An indirect one such as
            // "/Length 5 0 R" would read as 5 through intField, so it is excluded and the
            // endstream search is used.
            if (len >= 0 && !Regex("/Length\\s+\\d+\\s+\\d+\\s+R").containsMatchIn(dict)) {
                val end = min(data.size, ds + len)
                return if (end <= ds) ByteArray(0) else data.copyOfRange(ds, end)
            }
            // Without a usable /Length the data runs up to "endstream", including any end-of-line
            // before it; trimJpeg later drops such trailing bytes.
            val es = text.indexOf("endstream", ds)
            return if (es != -1) data.copyOfRange(ds, es) else null
        }

        private fun setupCrypt() {
            // The first /Encrypt reference anywhere in the text is used. Any missing piece leaves
            // key null, and decrypt then passes bytes through.
            val em = Regex("/Encrypt\\s+(\\d+)\\s+\\d+\\s+R").find(text) ?: return
            val ed = objDict(em.groupValues[1].toInt())
            // Only the first hex string of /ID is taken.
            val idMatch = Regex("/ID\\s*\\[\\s*<([0-9A-Fa-f\\s]+)>").find(text) ?: return
            val (k, n) = standardKey(ed, hexToBytes(idMatch.groupValues[1])) ?: return
            key = k
            keyLength = n
        }

        fun decrypt(num: Int, gen: Int, raw: ByteArray): ByteArray = decryptObject(key, keyLength, num, gen, raw)

        /**
         * Objects not in the index count as generation 0.
         */
        fun genOf(num: Int): Int = index[num]?.second ?: 0

        private fun rootPages(): Int? {
            // The first /Root reference in the text names the catalog, whose /Pages reference is
            // the tree root.
            val rm = Regex("/Root\\s+(\\d+)\\s+\\d+\\s+R").find(text) ?: return null
            val catalog = objDict(rm.groupValues[1].toInt())
            val pm = Regex("/Pages\\s+(\\d+)\\s+\\d+\\s+R").find(catalog) ?: return null
            return pm.groupValues[1].toInt()
        }

        fun pageOrder(): List<Int> {
            val root = rootPages() ?: return emptyList()
            // seen is shared across the whole walk, so an object reached twice is listed once.
            val out = ArrayList<Int>(); walk(root, out, 0, HashSet())
            return out
        }

        private fun walk(num: Int, out: MutableList<Int>, depth: Int, seen: MutableSet<Int>) {
            // A node past MAX_DEPTH or already visited contributes nothing.
            if (depth > MAX_DEPTH || !seen.add(num)) return
            val d = objDict(num)
            when {
                // Intermediate node: its /Kids references are walked in order, depth first. A
                // /Pages node without /Kids adds nothing.
                Regex("/Type\\s*/Pages").containsMatchIn(d) -> {
                    val km = Regex("/Kids\\s*\\[(.*?)]", RegexOption.DOT_MATCHES_ALL).find(d) ?: return
                    for (k in refs(km.groupValues[1])) walk(k, out, depth + 1, seen)
                }
                // \b keeps "/Page" from matching "/Pages". A node with /Contents or /MediaBox also
                // counts as a page even without /Type.
                Regex("/Type\\s*/Page\\b").containsMatchIn(d) || d.contains("/Contents") || d.contains("/MediaBox") ->
                    out.add(num)
            }
        }

        private fun resources(pageNum: Int): String {
            val seen = HashSet<Int>()
            var cur: Int? = pageNum
            var depth = 0
            // Climbs the /Parent chain until a /Resources is found, stopping on a cycle, a missing
            // parent or MAX_DEPTH hops.
            while (cur != null && seen.add(cur) && depth < MAX_DEPTH) {
                depth++
                val d = objDict(cur)
                // An indirect /Resources is preferred and returns the referenced object's
                // dictionary text.
                Regex("/Resources\\s+(\\d+)\\s+\\d+\\s+R").find(d)?.let { return objDict(it.groupValues[1].toInt()) }
                // range.last + 1 is just past "<<", so subtracting 2 starts balancedDict at the
                // opening "<<".
                Regex("/Resources\\s*<<").find(d)?.let { return balancedDict(d, it.range.last + 1 - 2) }
                cur = Regex("/Parent\\s+(\\d+)\\s+\\d+\\s+R").find(d)?.groupValues?.get(1)?.toInt()
            }
            return ""
        }

        private fun imageCandidates(pageNum: Int): List<Int> {
            val res = resources(pageNum)
            if (res.isEmpty()) return emptyList()
            // Every reference inside the /XObject dictionary is a candidate, including non-image
            // XObjects; callers filter by dictionary keys.
            Regex("/XObject\\s+(\\d+)\\s+\\d+\\s+R").find(res)?.let { return refs(objDict(it.groupValues[1].toInt())) }
            val m = Regex("/XObject\\s*<<").find(res)
            return if (m != null) refs(balancedDict(res, m.range.last + 1 - 2)) else emptyList()
        }

        fun pageJpeg(pageNum: Int): ByteArray? {
            var best: ByteArray? = null
            var bestSize = -1
            for (c in imageCandidates(pageNum)) {
                val d = objDict(c)
                // Only objects whose dictionary mentions both /Image and /DCTDecode are
                // considered.
                if (!d.contains("/Image") || !d.contains("/DCTDecode")) continue
                val raw = objStream(c) ?: continue
                // Only decode candidates larger than the current best.
                if (raw.size <= bestSize) continue
                // Decryption comes before inflating, since the encrypted bytes are the filtered
                // stream.
                var dec = decrypt(c, genOf(c), raw)
                if (d.contains("/FlateDecode")) dec = inflate(dec) ?: continue
                val jpg = trimJpeg(dec)
                // bestSize compares raw stream sizes and moves only when decoding succeeded, so
                // the largest decodable image wins and ties keep the earlier candidate.
                if (jpg != null) { best = jpg; bestSize = raw.size }
            }
            return best
        }

        fun fallbackImages(limit: Int? = null): List<ByteArray> {
            val out = ArrayList<ByteArray>()
            // Ascending object number gives a stable order independent of HashMap iteration.
            for (num in index.keys.sorted()) {
                val d = objDict(num)
                if (!d.contains("/Image") || !d.contains("/DCTDecode")) continue
                val raw = objStream(num) ?: continue
                var dec = decrypt(num, genOf(num), raw)
                if (d.contains("/FlateDecode")) dec = inflate(dec) ?: continue
                val jpeg = trimJpeg(dec) ?: continue
                out.add(jpeg)
                // A null limit collects every decodable image.
                if (limit != null && out.size >= limit) break
            }
            return out
        }

        /** All DCT (JPEG) image object numbers, in ascending object order. */
        fun imageObjectNumbers(): List<Int> = index.keys.sorted().filter {
            // Only dictionary text is checked and no stream is read, so a listed number can still
            // give null from imageJpeg.
            val d = objDict(it); d.contains("/Image") && d.contains("/DCTDecode")
        }

        /** Decode a single DCT image object to JPEG bytes, or null if it isn't a DCT image. */
        fun imageJpeg(num: Int): ByteArray? {
            val d = objDict(num)
            if (!d.contains("/Image") || !d.contains("/DCTDecode")) return null
            var raw = objStream(num) ?: return null
            // Same order as pageJpeg: decrypt first, then inflate.
            raw = decrypt(num, genOf(num), raw)
            if (d.contains("/FlateDecode")) raw = inflate(raw) ?: return null
            return trimJpeg(raw)
        }
    }

    /**
     * All offsets are absolute file positions. streamAt and dataStart are -1 when the object has
     * no stream.
     */
    internal class ObjBody(val bodyStart: Long, val gen: Int, val dict: String, val streamAt: Long, val dataStart: Long)

    /**
     * headerStart is where "N G obj" is expected. bodyStart is -1 for entries taken from an xref
     * table and only known after scanning.
     */
    class ObjEntry(val headerStart: Long, val bodyStart: Long, val gen: Int)

    /**
     * pageObjects holds page objects, or image objects when viaFallback is true; indexes into it
     * are the page numbers.
     */
    class Pages(private var doc: Doc?, private val pageObjects: List<Int>, val viaFallback: Boolean) {
        val count: Int
            get() = pageObjects.size

        fun jpeg(index: Int): ByteArray? {
            val document = doc ?: return null
            // An index outside the list, or a closed instance, gives null.
            val num = pageObjects.getOrNull(index) ?: return null
            // Decoding failures yield null; cancellation, I/O errors and OOM propagate.
            return parseOrNull {
                if (viaFallback) document.imageJpeg(num) else document.pageJpeg(num)
            }
        }

        /**
         * Drops the document reference so later jpeg calls return null.
         */
        fun close() {
            doc = null
        }
    }

    suspend fun openRanged(source: ByteRangeSource, pageCap: Int): RangedPages? {
        // Cancellation, I/O errors and out-of-memory propagate; any other parse failure yields null.
        return parseOrNull {
            // The inner return leaves openRanged directly with the paged result. viaXref records
            // whether the xref chain built the object table.
            RangedDoc.open(source, pageCap)?.let { (doc, numbers) ->
                return RangedPages(doc, numbers, false, doc.viaXref)
            }
            // No usable table: fall back to scanning the file for image objects.
            val rescued = RangedDoc.scanOnly(source, pageCap) ?: return null
            val fallbackNumbers = rescued.imageObjectNumbers()
            // Fallback pages are never reported as viaXref.
            if (fallbackNumbers.isEmpty()) null else RangedPages(rescued, fallbackNumbers, true, false)
        }
    }

    suspend fun coverRanged(source: ByteRangeSource, pageCap: Int): ByteArray? {
        val pages = openRanged(source, pageCap) ?: return null
        return try {
            // Stops at the first page that decodes; a document with fewer pages tries only those.
            for (i in 0 until min(pages.count, COVER_PAGE_TRIES)) {
                pages.jpeg(i)?.let { return it }
            }
            null
        } finally {
            // Runs on success, null, exception or cancellation alike.
            pages.close()
        }
    }

    /**
     * A PDF read by byte ranges, never as a whole, with its indirect objects
     * indexed by number.
     */
    class RangedDoc private constructor(
        private val source: ByteRangeSource,
        val length: Long,
        private val objects: Map<Int, ObjEntry>,
        private val rootObj: Int?,
        private val encryptObj: Int?,
        private val idHex: String?,
        val pageCap: Int,
        val viaXref: Boolean
    ) {
        /** Indirect objects found in the file. */
        val objectCount: Int get() = objects.size

        /** Decryption key, when the document is encrypted. */
        var key: ByteArray? = null
            private set
        /** Key length in bytes. */
        var keyLength = 16
            private set

        // Parsed object bodies, cached by object number.
        private val bodies = BodyCache()

        /**
         * Counts reads that missed the cache. Once past MAX_WALK_READS, every uncached object
         * reads as null for the rest of this document's life.
         */
        private var walkReads = 0

        // One sliding window serves the small reads, which mostly fall near
        // the same offsets.
        private val reader = WindowReader(source, length)

        /** The object's body (dictionary plus any stream offsets), parsed
         *  once and cached. The dictionary ends at the first `stream` or
         *  `endobj`, so a stream's bytes are never taken for dictionary
         *  entries. */
        private suspend fun body(num: Int): ObjBody? {
            // Cache hits cost no read and do not count against walkReads.
            bodies[num]?.let { return it }
            val loc = objects[num] ?: return null
            // The budget is checked before reading, so the read that crosses the limit is refused.
            if (++walkReads > MAX_WALK_READS) return null
            var win = readAt(loc.headerStart, DICT_PROBE)
            if (win.isEmpty()) return null
            val h = HEADER.find(win) ?: return null
            // The header must start the window (leading whitespace allowed by HEADER) and name the
            // expected number. A stale or wrong xref offset therefore gives null rather than
            // another object's body.
            if (h.range.first != 0) return null
            if (h.groupValues[1].toIntOrNull() != num) return null
            // The generation in the header takes priority over the table's.
            val gen = h.groupValues[2].toIntOrNull() ?: loc.gen
            val bodyStart = loc.headerStart + h.range.last + 1
            var rel = win.substring(h.range.last + 1)
            // When the first window holds neither `stream` nor `endobj` and
            // the file goes on, read a wider window before cutting the
            // dictionary.
            var reachedEnd = loc.headerStart + win.length >= length
            var term = terminator(rel)
            if (term < 0 && !reachedEnd) {
                // 68 KiB covers MAX_DICT_BYTES (64 KiB) plus 4 KiB of header slack.
                val wide = readAt(loc.headerStart, 68 * 1024)
                if (wide.length > win.length) {
                    win = wide
                    rel = win.substring(h.range.last + 1)
                    reachedEnd = loc.headerStart + win.length >= length
                    term = terminator(rel)
                }
            }
            // A terminator cuts the dictionary there, capped at 64 KiB. Reaching the file end with
            // no terminator gives an empty dictionary. Otherwise the text is cut at 64 KiB, e.g. a
            // 70 KiB window without a terminator keeps 65536 chars.
            val cap = when {
                term >= 0 -> minOf(term, MAX_DICT_BYTES)
                reachedEnd -> 0
                else -> minOf(rel.length, MAX_DICT_BYTES)
            }
            val dict = rel.substring(0, minOf(cap, rel.length))

            // \b keeps "endstream" from matching, since 'd' and 's' are both word characters.
            val sm = STREAM_KEYWORD.find(rel)
            val endobj = rel.indexOf("endobj")
            // A stream keyword counts only if it precedes endobj in the text read; a keyword
            // beyond the window is not seen.
            val hasStream = sm?.range?.first != null &&
                (endobj < 0 || sm.range.first < endobj)
            val streamAt = if (hasStream) bodyStart + sm!!.range.first else -1L
            val dataStart = if (!hasStream) -1L else {
                // Skips "stream" plus one end-of-line (CRLF, CR or LF), the same rule as
                // Doc.objStream.
                var ds = sm!!.range.first + STREAM_LEN
                if (ds + 1 < rel.length && rel[ds] == '\r' && rel[ds + 1] == '\n') ds += 2
                else if (ds < rel.length && (rel[ds] == '\r' || rel[ds] == '\n')) ds += 1
                bodyStart + ds
            }
            val result = ObjBody(bodyStart, gen, dict, streamAt, dataStart)
            bodies[num] = result
            return result
        }

        /** Dictionary text before the stream, for top-level key lookups. */
        suspend fun objDict(num: Int): String = body(num)?.dict ?: ""

        /**
         * Offset of the earlier of "stream" and "endobj" within rel, or -1 when neither appears.
         */
        private fun terminator(rel: String): Int {
            val s = STREAM_KEYWORD.find(rel)
            val sStart = s?.range?.first ?: -1
            val eStart = rel.indexOf("endobj")
            return when {
                sStart == -1 -> eStart; eStart == -1 -> sStart; else -> minOf(sStart, eStart)
            }
        }

        /** Read up to `want` bytes at `offset` from the sliding window. */
        private suspend fun readAt(offset: Long, want: Int): String =
            reader.at(offset, want)


        /** Raw stream bytes of object `num`, or null when it has no readable stream or is larger than [pageCap]. */
        suspend fun objStream(num: Int): ByteArray? {
            val b = body(num) ?: return null
            // The stream data must start inside the file.
            if (b.streamAt < 0L || b.dataStart < 0L || b.dataStart >= length) return null
            var want = -1L
            // An indirect /Length is resolved by reading the referenced object's integer.
            val indirect = LENGTH_REF.find(b.dict)
            if (indirect == null) {
                val declared = PdfComic.intField(b.dict, "/Length", -1)
                if (declared >= 0) want = declared.toLong()
            } else {
                want = indirectInt(indirect.groupValues[1].toIntOrNull()) ?: -1L
            }
            // No usable /Length: measure up to the "endstream" keyword instead.
            if (want < 0L) want = endstreamDistance(b.dataStart) ?: return null
            // Streams declared or measured above pageCap are refused before any data is read.
            if (want > pageCap) return null
            // A declared length past the file end is clamped to the bytes that exist.
            val end = minOf(length, b.dataStart + want)
            if (end <= b.dataStart) return ByteArray(0)
            return source.readExactly(b.dataStart, (end - b.dataStart).toInt())
        }

        /** Declared stream length of object `num`, or -1 when unknown. */
        private suspend fun streamSize(num: Int): Long {
            // Same length rules as objStream, but with no endstream search and no data read. It
            // only ranks images in pageJpeg, where -1 sorts last.
            val b = body(num) ?: return -1L
            if (b.streamAt < 0L) return -1L
            LENGTH_REF.find(b.dict)?.let { return indirectInt(it.groupValues[1].toIntOrNull()) ?: -1L }
            val declared = PdfComic.intField(b.dict, "/Length", -1)
            return if (declared >= 0) declared.toLong() else -1L
        }

        /** Integer value held by the indirect object `num`. */
        private suspend fun indirectInt(num: Int?): Long? {
            // The first integer in the referenced object's body: for "12 0 obj 34567 endobj" the
            // dictionary text is " 34567 ", giving 34567.
            val n = num ?: return null
            val d = body(n)?.dict ?: return null
            return INTEGER.find(d)?.value?.toLongOrNull()
        }

        /** Bytes from `from` up to the next "endstream", scanning in bounded chunks. */
        private suspend fun endstreamDistance(from: Long): Long? {
            var at = from
            // 256 KiB per step.
            val step = 262144
            while (true) {
                // Gives up at the file end or once the search has gone past pageCap.
                if (at >= length || at - from > pageCap) return null
                // Read a little past the chunk so a keyword straddling the boundary is still found.
                val text = readAt(at, step + 16)
                if (text.isEmpty()) return null
                val hit = text.indexOf("endstream")
                // Distance from the data start: a hit at index 10 of the second chunk gives 262144
                // + 10.
                if (hit >= 0) return at + hit - from
                at += step
            }
        }

        /** Derives the file key for the standard security handler (V < 4, R < 5) with an empty user password. */
        suspend fun setupCrypt() {
            // Needs both the /Encrypt reference and the /ID hex; without either, key stays null
            // and streams are used as read. Must run before imageJpeg, as open and scanOnly do.
            val encNum = encryptObj ?: return
            val id = idHex ?: return
            val (k, n) = PdfComic.standardKey(objDict(encNum), PdfComic.hexToBytes(id)) ?: return
            key = k
            keyLength = n
        }


        /** Object number of the root /Pages node, from the catalog's /Pages reference. */
        private suspend fun rootPages(): Int? {
            val root = rootObj ?: return null
            val d = objDict(root)
            // The first /Pages reference in the catalog's dictionary.
            val pm = PAGES_REF.find(d) ?: return null
            return pm.groupValues[1].toIntOrNull()
        }

        suspend fun pageOrder(): List<Int> {
            val start = rootPages() ?: return emptyList()
            val d = objDict(start)
            // Fast path: the root /Pages lists every page directly in its /Kids.
            val kidsBlob = KIDS.find(d)
            if (kidsBlob != null) {
                val kids = refs(kidsBlob.groupValues[1])
                val count = intField(d, "/Count", -1)
                // The fast path holds only when /Count equals the number of direct kids and the
                // sampled kids are leaves. For example, 24 kids with /Count 24 are returned after
                // reading at most three of them. A nested tree has a larger /Count and falls
                // through to the walk.
                if (kids.isNotEmpty() && kids.size <= MAX_PAGES && count == kids.size &&
                    allLeaves(kids)
                ) {
                    return kids
                }
            }
            // Otherwise walk the whole page tree from the root.
            val out = ArrayList<Int>()
            // The walk shares one seen set and stops adding at MAX_PAGES.
            walk(start, out, 0, HashSet())
            return out
        }

        /** True when the first, middle and last of [kids] all look like page leaves. */
        private suspend fun allLeaves(kids: List<Int>): Boolean {
            // linkedSetOf drops duplicates, so one or two kids give a smaller sample.
            val sample = linkedSetOf(kids.first(), kids[kids.size / 2], kids.last())
            for (k in sample) {
                val kd = objDict(k)
                // An unreadable kid fails the fast path.
                if (kd.isEmpty()) return false
                // A nested /Pages node means the kids are not all leaves.
                if (TYPE_PAGES.containsMatchIn(kd)) return false
                if (!TYPE_PAGE.containsMatchIn(kd) && !kd.contains("/Contents") && !kd.contains("/MediaBox")
                ) return false
            }
            return true
        }

        /** Depth-first walk collecting page leaves in order; bounded by depth, cycles and 5000 pages. */
        private suspend fun walk(num: Int, out: MutableList<Int>, depth: Int, seen: MutableSet<Int>) {
            // Checked before visiting, so at most MAX_PAGES leaves are collected even if later
            // kids remain.
            if (depth > MAX_DEPTH || !seen.add(num) || out.size >= MAX_PAGES) return
            val d = objDict(num)
            // Leaf and node tests mirror Doc.walk, using the shared regexes.
            if (TYPE_PAGES.containsMatchIn(d)) {
                val km = KIDS.find(d) ?: return
                for (kid in refs(km.groupValues[1])) walk(kid, out, depth + 1, seen)
            } else if (TYPE_PAGE.containsMatchIn(d) || d.contains("/Contents") || d.contains("/MediaBox")) {
                out.add(num)
            }
        }

        /**
         * Effective /Resources dict text for [pageNum], walking up parents like any inheriting
         * PDF resolver. Bounded and cycle-safe; empty when none is found.
         */
        private suspend fun resources(pageNum: Int): String {
            var cur: Int? = pageNum
            val seen = HashSet<Int>()
            var depth = 0
            // depth++ < MAX_DEPTH allows at most 60 nodes on the chain, the page included.
            while (cur != null && seen.add(cur) && depth++ < MAX_DEPTH) {
                val d = objDict(cur)
                val mer = RESOURCES_REF.find(d)
                // The indirect form is checked before the inline one.
                if (mer != null) return objDict(mer.groupValues[1].toInt())
                val mei = RESOURCES_INLINE.find(d)
                if (mei != null) return balancedDict(d, mei.range.last + 1 - 2) // range.last + 1 is just past "<<"
                cur = PARENT_REF.find(d)?.groupValues?.get(1)?.toIntOrNull()
            }
            return ""
        }

        private suspend fun imageCandidates(pageNum: Int): List<Int> {
            val res = resources(pageNum)
            if (res.isEmpty()) return emptyList()
            // A reference to a separate /XObject dictionary is preferred over an inline one.
            val ref = XOBJECT_REF.find(res)
            if (ref == null) {
                val inline = XOBJECT_INLINE.find(res) ?: return emptyList()
                // Start at the opening "<<" of the inline dictionary.
                return refs(balancedDict(res, inline.range.last + 1 - 2))
            }
            // Every reference in the referenced XObject dictionary is a candidate; callers filter
            // for DCT images.
            return refs(objDict(ref.groupValues[1].toInt()))
        }

        suspend fun pageJpeg(pageNum: Int): ByteArray? {
            val images = ArrayList<Pair<Int, Long>>()
            for (num in imageCandidates(pageNum)) {
                val b = body(num) ?: continue
                // Only dictionary text is checked here; no stream is read yet.
                if (!b.dict.contains("/Image") || !b.dict.contains("/DCTDecode")) continue
                images.add(num to streamSize(num))
            }
            // sortByDescending is stable, so images of equal declared size keep resource order,
            // and unknown sizes (-1) go last.
            if (images.size > 1) images.sortByDescending { it.second }

            for ((num, _) in images) {
                // The largest image that decodes wins; later candidates are read only when earlier
                // ones fail.
                imageJpeg(num)?.let { return it }
            }
            return null
        }

        suspend fun imageJpeg(num: Int): ByteArray? {
            val b = body(num) ?: return null
            if (!b.dict.contains("/Image") || !b.dict.contains("/DCTDecode")) return null
            val raw = objStream(num) ?: return null
            // The generation comes from the object header.
            var payload = PdfComic.decryptObject(key, keyLength, num, b.gen, raw)
            if (b.dict.contains("/FlateDecode")) {
                // Inflated output is capped at pageCap; exceeding it gives null.
                payload = inflate(payload, pageCap) ?: return null
            }
            return trimJpeg(payload)
        }

        /** Numbers of the objects that are embedded JPEG images, probing at most 4000 objects. */
        suspend fun imageObjectNumbers(): List<Int> {
            val out = ArrayList<Int>()
            var probes = 0
            // Every object inspected counts as a probe, image or not, and each uncached one may
            // cost a read.
            for (num in objects.keys.sorted()) {
                if (probes++ >= MAX_FALLBACK_PROBES || out.size >= MAX_PAGES) break
                val d = objDict(num)
                if (d.contains("/Image") && d.contains("/DCTDecode")) out.add(num)
            }
            return out
        }

        companion object {
            /**
             * Leading whitespace is allowed before the header; the match must still begin at the
             * window start.
             */
            private val HEADER = Regex("""^\s*(\d+)\s+(\d+)\s+obj\b""")
            private val STREAM_KEYWORD = Regex("""\bstream\b""")
            private const val STREAM_LEN = 6
            /**
             * The first signed integer in a text; used for indirect /Length values.
             */
            private val INTEGER = Regex("""-?\d+""")
            private val LENGTH_REF = Regex("""/Length\s+(\d+)\s+\d+\s+R""")
            private val PAGES_REF = Regex("""/Pages\s+(\d+)\s+\d+\s+R""")
            private val PARENT_REF = Regex("""/Parent\s+(\d+)\s+\d+\s+R""")
            private val RESOURCES_REF = Regex("""/Resources\s+(\d+)\s+\d+\s+R""")
            private val RESOURCES_INLINE = Regex("""/Resources\s*<<""")
            private val XOBJECT_REF = Regex("""/XObject\s+(\d+)\s+\d+\s+R""")
            private val XOBJECT_INLINE = Regex("""/XObject\s*<<""")
            private val TYPE_PAGES = Regex("""/Type\s*/Pages""")
            private val TYPE_PAGE = Regex("""/Type\s*/Page\b""")
            /**
             * Lazy match up to the first ']', which is enough for a flat reference list.
             */
            private val KIDS = Regex("""/Kids\s*\[(.*?)]""", RegexOption.DOT_MATCHES_ALL)
            /**
             * The section must begin with "xref" after optional whitespace; cross-reference
             * streams do not match.
             */
            private val XREF_KEYWORD = Regex("""^\s*xref\b""")
            /**
             * A subsection header line such as "0 6" followed by an end-of-line.
             */
            private val XREF_SUBSECTION = Regex("""^\s*(\d+)\s+(\d+)\s*[\r\n]""")

            /**
             * One xref section with the trailer keys needed to open the document and to follow the
             * chain.
             */
            private class XrefSection(
                val entries: Map<Int, ObjEntry>,
                val root: Int?,
                val encrypt: Int?,
                val id: String?,
                /** Byte offset of the /Prev section; null when this is the last in the chain. */
                val prev: Long?,
            )

            /**
             * Offset following a startxref keyword.
             */
            private val START_XREF = Regex("""startxref\s+(\d+)""")

            /**
             * Opens a PDF over a byte source, trying the xref tables first and falling back to
             * building the object table by scanning. Returns null when no pages are found.
             */
            suspend fun open(source: ByteRangeSource, pageCap: Int): Pair<RangedDoc, List<Int>>? {
                // An empty or unknown-length source gives null.
                val total = source.length()
                if (total <= 0) return null
                (fromXref(source, total, pageCap))?.let { doc ->
                    doc.setupCrypt()
                    val pages = doc.pageOrder()
                    // An xref table that yields no pages is dropped in favour of a full scan.
                    if (pages.isNotEmpty()) return doc to pages
                }
                // Fall back to building the object table by scanning the byte source.
                val scanned = fromScan(source, total, pageCap)
                scanned.setupCrypt()
                val pages = scanned.pageOrder()
                // null when even the scanned table has no page tree.
                return if (pages.isNotEmpty()) scanned to pages else null
            }

            /** Opens a document by scanning only, without trying the xref tables. */
            suspend fun scanOnly(source: ByteRangeSource, pageCap: Int): RangedDoc? {
                val total = source.length()
                if (total <= 0) return null
                // Returned even with no objects found; callers check for images.
                return fromScan(source, total, pageCap).also { it.setupCrypt() }
            }

            // ---- xref-table discovery: follows the /Prev chain of xref sections ----
            private suspend fun fromXref(source: ByteRangeSource, total: Long, pageCap: Int): RangedDoc? {
                val reader = WindowReader(source, total)
                // The last 8 KiB, or the whole file if smaller.
                val tailLen = min(8192L, total).toInt()
                val tail = reader.at(total - tailLen, tailLen)
                // Take the LAST startxref (it precedes the newest xref), then follow /Prev.
                val first = START_XREF.findAll(tail).lastOrNull()?.groupValues?.get(1)?.toLongOrNull() ?: return null
                val objects = HashMap<Int, ObjEntry>()
                var rootObj: Int? = null
                var encryptObj: Int? = null
                var idHex: String? = null
                val visited = HashSet<Long>()
                var hops = 0
                var off: Long? = first
                // Stops when an offset leaves the file, repeats, there is no /Prev, or 32 sections
                // have been read.
                while (off != null && off in 0 until total && visited.add(off) && hops++ < 32) {
                    // One unreadable section abandons the whole xref attempt, which sends open to
                    // the scan.
                    val section = readXrefSection(reader, off, total) ?: return null
                    // Newer sections (visited first) win; never overwrite an existing entry.
                    for ((k, v) in section.entries) if (!objects.containsKey(k)) objects[k] = v
                    // Guards against tables that grow past MAX_XREF_TOTAL across the chain.
                    if (objects.size > MAX_XREF_TOTAL) return null
                    // Each trailer key is taken from the newest section that has it.
                    if (rootObj == null) rootObj = section.root
                    if (encryptObj == null) encryptObj = section.encrypt
                    if (idHex == null) idHex = section.id
                    off = section.prev
                }
                // A chain without /Root cannot give a page tree.
                val root = rootObj ?: return null
                if (objects.isEmpty()) return null
                return RangedDoc(source, total, objects, root, encryptObj, idHex, pageCap, viaXref = true)
            }

            /**
             * Scan window stride of 1 MiB.
             */
            private const val CHUNK = 1024 * 1024

            /**
             * The lookbehind stops a match from starting inside a longer digit run in the same
             * window.
             */
            private val OBJECTS = Regex("""(?<![0-9])(\d+)\s+(\d+)\s+obj\b""")
            private val ROOT_REF = Regex("""/Root\s+(\d+)\s+\d+\s+R""")
            private val ENCRYPT_REF = Regex("""/Encrypt\s+(\d+)\s+\d+\s+R""")
            /**
             * Captures only the first hex string of /ID.
             */
            private val ID_HEX = Regex("""/ID\s*\[\s*<([0-9A-Fa-f]*)""")
            /**
             * A 20-byte classic entry: 10-digit offset, 5-digit generation, then n for in use or f
             * for free.
             */
            private val XREF_ENTRY = Regex("""(\d{10})\s(\d{5})\s([nf])""")
            private val PREV = Regex("""/Prev\s+(\d+)""")
            /**
             * One classic cross-reference section at [at], walked in bounded batches - never the
             * whole table at once. Returns its object entries plus the trailer's `/Root`,
             * `/Encrypt`, `/ID` and `/Prev`; null when this is not an uncompressed
             * cross-reference section.
             */
            private suspend fun readXrefSection(reader: WindowReader, at: Long, total: Long): XrefSection? {
                var pos = at
                var head = reader.at(pos, 64)
                // Whitespace may come before "xref" within the first 64 bytes.
                val kw = XREF_KEYWORD.find(head) ?: return null
                pos += kw.range.last + 1
                val entries = HashMap<Int, ObjEntry>()
                var guard = 0
                // At most 1024 subsections; a line that is not a subsection header ends the loop,
                // normally at "trailer".
                while (guard++ < 1024) {
                    head = reader.at(pos, 64)
                    val sub = XREF_SUBSECTION.find(head) ?: break
                    val firstNum = sub.groupValues[1].toIntOrNull() ?: return null
                    val count = sub.groupValues[2].toIntOrNull() ?: return null
                    // A negative or oversized count rejects the whole section.
                    if (count < 0 || count > MAX_XREF_SUBSECTION) return null
                    pos += sub.range.last + 1
                    var done = 0
                    while (done < count) {
                        // Entries are read in batches of at most 2048, 20 bytes each plus 4 of
                        // slack: a count of 5000 goes 2048, 2048, 904.
                        val batch = minOf(count - done, 2048)
                        val blob = reader.at(pos, batch * 20 + 4)
                        var taken = 0
                        var consumed = 0
                        for (e in XREF_ENTRY.findAll(blob)) {
                            if (taken >= batch) break
                            val offset = e.groupValues[1].toLongOrNull() ?: return null
                            val gen = e.groupValues[2].toIntOrNull() ?: 0
                            // The object number follows the entry's position in the subsection,
                            // not any number in the text.
                            val num = firstNum + done + taken
                            // Free entries and offsets of 0 or past the file end are skipped but
                            // still advance numbering. The first entry for a number within a
                            // section wins.
                            if (e.groupValues[3] == "n" && offset in 1..<total && num !in entries) {
                                entries[num] = ObjEntry(offset, -1, gen)
                            }
                            taken++
                            consumed = e.range.last + 1
                        }
                        // A batch with no parsable entries means the table is malformed.
                        if (taken == 0) return null
                        // pos advances past the last matched entry, so the next batch starts
                        // there.
                        done += taken
                        pos += consumed
                    }
                }
                val trailerBlob = reader.at(pos, 8192)
                val t = trailerBlob.indexOf("trailer")
                // Takes the dictionary from the "<<" after "trailer"; if no "<<" follows, it
                // starts at "trailer". Without "trailer", the whole 8 KiB blob is searched.
                val dict = if (t >= 0) PdfComic.balancedDict(trailerBlob, maxOf(trailerBlob.indexOf("<<", t), t)) else trailerBlob
                val rootObj = ROOT_REF.find(dict)?.groupValues?.get(1)?.toIntOrNull()
                val encryptObj = ENCRYPT_REF.find(dict)?.groupValues?.get(1)?.toIntOrNull()
                val idHex = ID_HEX.find(dict)?.groupValues?.get(1)
                val prev = PREV.find(dict)?.groupValues?.get(1)?.toLongOrNull()
                return XrefSection(entries, rootObj, encryptObj, idHex, prev)
            }

            private suspend fun fromScan(source: ByteRangeSource, total: Long, pageCap: Int): RangedDoc {
                val objects = HashMap<Int, ObjEntry>()
                var rootRef: Int? = null
                var encryptRef: Int? = null
                var idHex: String? = null
                var base = 0L
                while (base < total) {
                    // Checked once per chunk, so a long scan can be cancelled between reads.
                    currentCoroutineContext().ensureActive()
                    // CHUNK plus SCAN_OVERLAP bytes, clamped to what remains in the file.
                    val want = minOf((CHUNK + SCAN_OVERLAP).toLong(), total - base).toInt()
                    val bytes = source.readWindow(base, want)
                    // An empty read ends the scan with the objects found so far.
                    if (bytes.isEmpty()) break
                    // A short read here would slide every later offset and silently drop objects.
                    if (bytes.size < want) {
                        throw IOException("the source gave out at ${base + bytes.size} - wanted $want bytes at $base of $total")
                    }
                    val text = String(bytes, Charsets.ISO_8859_1)
                    // Only starts in the first CHUNK belong to this window; the extra bytes are lookahead.
                    val span = if (base + CHUNK >= total) text.length else CHUNK
                    for (m in OBJECTS.findAll(text)) {
                        // Matches come in ascending order, so the first one in the overlap ends
                        // this window.
                        if (m.range.first >= span) break
                        val num = m.groupValues[1].toIntOrNull() ?: continue
                        // A later header for the same number replaces the earlier one. Both the
                        // header and body offsets are absolute.
                        objects[num] = ObjEntry(base + m.range.first, base + m.range.last + 1, m.groupValues[2].toIntOrNull() ?: 0)
                    }
                    // The first /Root, /Encrypt and /ID found in the file are kept.
                    if (rootRef == null) {
                        val r = ROOT_REF.find(text)
                        // A match that starts in the overlap is ignored here and found at the
                        // start of the next window.
                        if (r != null && r.range.first < span) rootRef = r.groupValues[1].toIntOrNull()
                    }
                    if (encryptRef == null) {
                        val r = ENCRYPT_REF.find(text)
                        if (r != null && r.range.first < span) encryptRef = r.groupValues[1].toIntOrNull()
                    }
                    if (idHex == null) {
                        val r = ID_HEX.find(text)
                        if (r != null && r.range.first < span) idHex = r.groupValues[1]
                    }
                    // Windows advance by CHUNK, so each pair overlaps by SCAN_OVERLAP bytes.
                    base += CHUNK
                }
                // rootRef may be null, in which case pageOrder is empty and only fallback images
                // remain.
                return RangedDoc(source, total, objects, rootRef, encryptRef, idHex, pageCap, viaXref = false)
            }
        }
    }

    class RangedPages(
        private var doc: RangedDoc?, private val pageObjects: List<Int>, val viaFallback: Boolean,
        val viaXref: Boolean,
    ) {
        /**
         * Number of listed objects, whether pages or fallback images.
         */
        val count: Int get() = pageObjects.size

        suspend fun jpeg(index: Int): ByteArray? {
            val document = doc ?: return null
            // Out-of-range indexes, and any index after close, give null.
            val num = pageObjects.getOrNull(index) ?: return null
            return parseOrNull {
                // Fallback documents serve the listed object's image directly.
                if (viaFallback) document.imageJpeg(num) else document.pageJpeg(num)
            }
        }

        /**
         * Releases the document and its body cache to the garbage collector; jpeg returns null
         * afterwards.
         */
        fun close() {
            doc = null
        }
    }

    // Reads text at byte offsets, keeping the last window-sized read to answer nearby requests.
    private class WindowReader(
        private val source: ByteRangeSource,
        private val total: Long,
        private val window: Int = WINDOW_BYTES,
    ) {
        /**
         * -1 means nothing is held yet.
         */
        private var base = -1L
        private var held = ""

        suspend fun at(offset: Long, want: Int): String {
            // Offsets outside the file and non-positive sizes give "" without reading.
            if (offset < 0L || offset >= total || want <= 0) return ""
            // Requests running past the file end are cut to what remains.
            val need = minOf(want.toLong(), total - offset).toInt()
            // Served from the held window when the whole request lies inside it.
            if (base >= 0L && offset >= base && offset + need <= base + held.length) {
                val from = (offset - base).toInt()
                return held.substring(from, from + need)
            }
            // Reads at least a full window, so nearby reads hit: at(1000, 64) reads 8192 bytes,
            // and at(1100, 64) is then served from memory.
            val size = minOf(maxOf(need, window).toLong(), total - offset).toInt()
            val text = String(source.readWindow(offset, size), Charsets.ISO_8859_1)
            // A short read throws IOException instead of returning fewer bytes.
            if (text.length < size) {
                throw IOException(
                    "the source gave out at ${offset + text.length} - wanted $size bytes at $offset of $total"
                )
            }
            // Only reads of at most one window are kept; larger ones, such as the 68 KiB probe in
            // body, leave the held window unchanged.
            if (size <= window) {
                base = offset
                held = text
            }
            // Returns just the requested part of a possibly larger read.
            return text.substring(0, minOf(need, text.length))
        }
    }
}
