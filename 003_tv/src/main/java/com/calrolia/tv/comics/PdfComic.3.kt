package com.calrolia.tv.comics

import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.math.min

// Reads PDF objects, decrypts streams and pulls out JPEG page images.
object PdfComic {
    private val PAD = byteArrayOf(
        0x28, 0xBF.toByte(), 0x4E, 0x5E, 0x4E, 0x75, 0x8A.toByte(), 0x41,
        0x64, 0x00, 0x4E, 0x56, 0xFF.toByte(), 0xFA.toByte(), 0x01, 0x08,
        0x2E, 0x2E, 0x00, 0xB6.toByte(), 0xD0.toByte(), 0x68, 0x3E, 0x80.toByte(),
        0x2F, 0x0C, 0xA9.toByte(), 0xFE.toByte(), 0x64, 0x53, 0x69, 0x7A
    )

    /** A parsed PDF document: the object index plus the (optional) RC4 key. */
    class Doc(val data: ByteArray) {
        val index = HashMap<Int, Pair<Int, Int>>() // obj# -> (bodyStart, gen)
        var key: ByteArray? = null
        /** Length in bytes of the effective Standard-handler key (n-bytes). Object keys append 5 bytes then MD5. */
        var keyLength: Int = 16

        // ISO_8859_1 maps each byte to exactly one char, so offsets found in text are also byte
        // offsets into data; objStream depends on this when it slices data.
        private val text = String(data, Charsets.ISO_8859_1)
        init {
            val objRe = Regex("(\\d+)\\s+(\\d+)\\s+obj\\b")
            // If an object number appears more than once, the last match overwrites earlier ones.
            // bodyStart is just past "obj".
            for (m in objRe.findAll(text)) index[m.groupValues[1].toInt()] = Pair(m.range.last + 1, m.groupValues[2].toInt())
            setupCrypt()
        }

        fun objDict(num: Int): String {
            val p = index[num]?.first ?: return ""
            val s = text.indexOf("stream", p); val e = text.indexOf("endobj", p)
            // The dict ends at whichever of "stream" or "endobj" comes first and is capped at 64
            // KiB. If neither follows, the result is empty.
            val cut = when { s != -1 && e != -1 -> min(s, e); s != -1 -> s; e != -1 -> e; else -> p }
            return text.substring(p, minOf(cut, p + 65536, text.length))
        }

        fun objStream(num: Int): ByteArray? {
            val p = index[num]?.first ?: return null
            val s = text.indexOf("stream", p)
            val e = text.indexOf("endobj", p)
            if (s == -1 || (e != -1 && s > e)) return null
            var ds = s + 6
            // This skips the end-of-line after "stream": CRLF, or a single CR or LF.
            if (ds + 1 < data.size && data[ds] == '\r'.code.toByte() && data[ds + 1] == '\n'.code.toByte()) ds += 2
            else if (ds < data.size && (data[ds] == '\r'.code.toByte() || data[ds] == '\n'.code.toByte())) ds++
            val dict = text.substring(p, s)
            val len = intField(dict, "/Length", -1)
            // A /Length given as an indirect reference is not a byte count, so only a direct
            // number is trusted; otherwise the stream runs to the next "endstream".
            if (len >= 0 && !Regex("/Length\\s+\\d+\\s+\\d+\\s+R").containsMatchIn(dict)) {
                // The length is clamped to the end of data; a zero or negative span yields an
                // empty array.
                val end = min(data.size, ds + len)
                return if (end <= ds) ByteArray(0) else data.copyOfRange(ds, end)
            }
            val es = text.indexOf("endstream", ds)
            // Any end-of-line before "endstream" stays in the result.
            return if (es != -1) data.copyOfRange(ds, es) else null
        }

        private fun setupCrypt() {
            val em = Regex("/Encrypt\\s+(\\d+)\\s+\\d+\\s+R").find(text) ?: return
            val ed = objDict(em.groupValues[1].toInt())
            if (!ed.contains("/Standard")) return
            val v = intField(ed, "/V", 0)
            val r = intField(ed, "/R", 0)
            // Other handler versions leave key null, so decrypt returns stream bytes unchanged.
            if (!(v < 4 && r < 5)) return
            val length = intField(ed, "/Length", 40)
            val o = stringField(ed, "/O") ?: return
            val p = intField(ed, "/P", 0)
            val idMatch = Regex("/ID\\s*\\[\\s*<([0-9A-Fa-f\\s]+)>").find(text) ?: return
            val id0 = hexToBytes(idMatch.groupValues[1])
            // Example: /Length 40 gives n = 5, /Length 128 gives n = 16; the result is never below
            // 5.
            val n = kotlin.math.max(5, length / 8)
            var hash = md5(PAD, o.copyOfRange(0, min(32, o.size)), le32(p), id0)
            // From R 3 on, the first n bytes are rehashed 50 times.
            if (r >= 3) repeat(50) { hash = md5(hash.copyOfRange(0, min(n, hash.size))) }
            key = hash.copyOfRange(0, min(n, hash.size))
            keyLength = n
        }

        // Object-specific key for Standard handler:
        //   MD5( key + objNum LE 3 bytes + gen LE 2 bytes ), truncated to min(keyLength + 5, 16) bytes.
        fun decrypt(num: Int, gen: Int, raw: ByteArray): ByteArray {
            val k = key ?: return raw
            // The first 3 bytes of le32(num) and the first 2 of le32(gen) are used.
            val oh = le32(num).copyOfRange(0, 3)
            val gh = le32(gen).copyOfRange(0, 2)
            // Worked example: keyLength 5 gives a 10-byte object key; keyLength 16 would give 21,
            // which is capped at 16.
            val objKey = md5(k, oh, gh).copyOfRange(0, min(keyLength + 5, 16))
            return rc4(objKey, raw)
        }

        fun genOf(num: Int): Int = index[num]?.second ?: 0

        private fun rootPages(): Int? {
            val rm = Regex("/Root\\s+(\\d+)\\s+\\d+\\s+R").find(text) ?: return null
            val catalog = objDict(rm.groupValues[1].toInt())
            val pm = Regex("/Pages\\s+(\\d+)\\s+\\d+\\s+R").find(catalog) ?: return null
            return pm.groupValues[1].toInt()
        }

        fun pageOrder(): List<Int> {
            val root = rootPages() ?: return emptyList()
            val out = ArrayList<Int>(); walk(root, out, 0, HashSet())
            return out
        }

        private fun walk(num: Int, out: MutableList<Int>, depth: Int, seen: MutableSet<Int>) {
            // The depth cap and seen set stop cycles in /Kids, and a node reached twice is listed
            // once.
            if (depth > 60 || !seen.add(num)) return
            val d = objDict(num)
            when {
                Regex("/Type\\s*/Pages").containsMatchIn(d) -> {
                    val km = Regex("/Kids\\s*\\[(.*?)]", RegexOption.DOT_MATCHES_ALL).find(d) ?: return
                    for (k in refs(km.groupValues[1])) walk(k, out, depth + 1, seen)
                }
                // Nodes without /Type /Page still count when they carry /Contents or /MediaBox.
                Regex("/Type\\s*/Page\\b").containsMatchIn(d) || d.contains("/Contents") || d.contains("/MediaBox") ->
                    out.add(num)
            }
        }

        private fun resources(pageNum: Int): String {
            val seen = HashSet<Int>()
            var cur: Int? = pageNum
            var depth = 0
            // Resources are inherited, so this climbs /Parent links and returns the first
            // /Resources found.
            while (cur != null && seen.add(cur) && depth < 60) {
                depth++
                val d = objDict(cur)
                Regex("/Resources\\s+(\\d+)\\s+\\d+\\s+R").find(d)?.let { return objDict(it.groupValues[1].toInt()) }
                // Stepping back 2 chars makes balancedDict start at the opening "<<".
                Regex("/Resources\\s*<<").find(d)?.let { return balancedDict(d, it.range.last + 1 - 2) }
                cur = Regex("/Parent\\s+(\\d+)\\s+\\d+\\s+R").find(d)?.groupValues?.get(1)?.toInt()
            }
            return ""
        }

        private fun imageCandidates(pageNum: Int): List<Int> {
            val res = resources(pageNum)
            if (res.isEmpty()) return emptyList()
            Regex("/XObject\\s+(\\d+)\\s+\\d+\\s+R").find(res)?.let { return refs(objDict(it.groupValues[1].toInt())) }
            val m = Regex("/XObject\\s*<<").find(res)
            return if (m != null) refs(balancedDict(res, m.range.last + 1 - 2)) else emptyList()
        }

        fun pageJpeg(pageNum: Int): ByteArray? {
            var best: ByteArray? = null
            var bestSize = -1
            for (c in imageCandidates(pageNum)) {
                val d = objDict(c)
                if (!d.contains("/Image") || !d.contains("/DCTDecode")) continue
                val raw = objStream(c) ?: continue
                // Only decode candidates larger than the current best.
                if (raw.size <= bestSize) continue
                var dec = decrypt(c, genOf(c), raw)
                if (d.contains("/FlateDecode")) dec = inflate(dec) ?: continue
                val jpg = trimJpeg(dec)
                // bestSize moves only when trimJpeg succeeds, so a larger candidate that fails to
                // trim does not block smaller ones.
                if (jpg != null) { best = jpg; bestSize = raw.size }
            }
            return best
        }

        fun fallbackImages(limit: Int? = null): List<ByteArray> {
            val out = ArrayList<ByteArray>()
            for (num in index.keys.sorted()) {
                val d = objDict(num)
                if (!d.contains("/Image") || !d.contains("/DCTDecode")) continue
                val raw = objStream(num) ?: continue
                var dec = decrypt(num, genOf(num), raw)
                if (d.contains("/FlateDecode")) dec = inflate(dec) ?: continue
                val jpeg = trimJpeg(dec) ?: continue
                out.add(jpeg)
                // With a limit of 0 or less, one image is still added before the check stops the
                // loop.
                if (limit != null && out.size >= limit) break
            }
            return out
        }

        /** All DCT (JPEG) image object numbers, in ascending object order. */
        fun imageObjectNumbers(): List<Int> = index.keys.sorted().filter {
            val d = objDict(it); d.contains("/Image") && d.contains("/DCTDecode")
        }

        /** Decode a single DCT image object to JPEG bytes, or null if it isn't a DCT image. */
        fun imageJpeg(num: Int): ByteArray? {
            val d = objDict(num)
            if (!d.contains("/Image") || !d.contains("/DCTDecode")) return null
            var raw = objStream(num) ?: return null
            raw = decrypt(num, genOf(num), raw)
            if (d.contains("/FlateDecode")) raw = inflate(raw) ?: return null
            return trimJpeg(raw)
        }
    }

    private class ObjBody(val bodyStart: Long, val gen: Int, val dict: String, val streamAt: Long, val dataStart: Long)

    class ObjEntry(val headerStart: Long, val bodyStart: Long, val gen: Int)

    class Pages(private var doc: Doc?, private val pageObjects: List<Int>, val viaFallback: Boolean) {
        val count: Int
            get() = pageObjects.size

        fun jpeg(index: Int): ByteArray? {
            val document = doc ?: return null
            val num = pageObjects.getOrNull(index) ?: return null
            // Decoding failures yield null; cancellation, I/O errors and OOM propagate.
            return try {
                // In fallback mode pageObjects holds image object numbers, not page objects.
                if (viaFallback) document.imageJpeg(num) else document.pageJpeg(num)
            } catch (e: CancellationException) {
                throw e
            } catch (e: IOException) {
                throw e
            } catch (e: OutOfMemoryError) {
                throw e
            } catch (e: Throwable) {
                null
            }
        }

        fun close() {
            // After close, jpeg always returns null.
            doc = null
        }
    }
}
