package com.calrolia.tv.comics

/** PDF comics: object-level stream access over a ranged byte source, with standard-security RC4 decryption. */
object PdfComic {
    /** Standard-security password padding. */
    private val PAD: ByteArray

    /** A parsed indirect object: its dictionary text and, for streams, where the data begins. */
    private class ObjBody(
        val bodyStart: Long,
        val gen: Int,
        val dict: String,
        val streamAt: Long,
        val dataStart: Long
    )

    /** A PDF read through byte ranges, decrypting objects when the document uses the standard handler. */
    class RangedDoc(
        private val source: ByteRangeSource,
        private val length: Long,
        private val encryptObj: Int?,
        private val idHex: String?,
        private val pageCap: Int
    ) {
        /**
         * Stays null unless setupCrypt finds a supported standard handler.
         */
        private var key: ByteArray? = null
        private var keyLength: Int = 0

        /** Raw stream bytes of object `num`, or null when it has no readable stream or is larger than [pageCap]. */
        suspend fun objStream(num: Int): ByteArray? {
            val b = body(num) ?: return null
            if (b.streamAt < 0L || b.dataStart < 0L || b.dataStart >= length) return null
            var want = -1L
            val indirect = LENGTH_REF.find(b.dict)
            if (indirect == null) {
                val declared = PdfComic.intField(b.dict, "/Length", -1)
                if (declared >= 0) want = declared.toLong()
            } else {
                // An unresolvable reference becomes -1 and falls back to the endstream scan.
                want = indirectInt(indirect.groupValues[1].toIntOrNull()) ?: -1L
            }
            // No usable /Length: measure up to the "endstream" keyword instead.
            if (want < 0L) want = endstreamDistance(b.dataStart) ?: return null
            if (want > pageCap) return null
            // Clamp to the file end when /Length overstates the data.
            val end = minOf(length, b.dataStart + want)
            if (end <= b.dataStart) return ByteArray(0)
            return source.readExactly(b.dataStart, (end - b.dataStart).toInt())
        }

        /** Declared stream length of object `num`, or -1 when unknown. */
        private suspend fun streamSize(num: Int): Long {
            val b = body(num) ?: return -1L
            if (b.streamAt < 0L) return -1L
            // The indirect form is checked before the direct integer, as in objStream.
            LENGTH_REF.find(b.dict)?.let { return indirectInt(it.groupValues[1].toIntOrNull()) ?: -1L }
            val declared = PdfComic.intField(b.dict, "/Length", -1)
            return if (declared >= 0) declared.toLong() else -1L
        }

        /** Integer value held by the indirect object `num`. */
        private suspend fun indirectInt(num: Int?): Long? {
            val n = num ?: return null
            val d = body(n)?.dict ?: return null
            return INTEGER.find(d)?.value?.toLongOrNull()
        }

        /** Bytes from `from` up to the next "endstream", scanning in bounded chunks. */
        private suspend fun endstreamDistance(from: Long): Long? {
            var at = from
            val step = 262144
            while (true) {
                // Give up once the scan passes pageCap, since such a stream would be rejected
                // anyway.
                if (at >= length || at - from > pageCap) return null
                // Read a little past the chunk so a keyword straddling the boundary is still found.
                val text = readAt(at, step + 16)
                if (text.isEmpty()) return null
                val hit = text.indexOf("endstream")
                if (hit >= 0) return at + hit - from
                at += step
            }
        }

        /** Derives the file key for the standard security handler (V < 4, R < 5) with an empty user password. */
        suspend fun setupCrypt() {
            val encNum = encryptObj ?: return
            val id = idHex ?: return
            val ed = objDict(encNum)
            if (!ed.contains("/Standard")) return
            val v = PdfComic.intField(ed, "/V", 0)
            val r = PdfComic.intField(ed, "/R", 0)
            // Other versions and revisions leave key null, so decrypt passes the data through
            // unchanged.
            if (v < 4 && r < 5) {
                val len = PdfComic.intField(ed, "/Length", 40)
                val o = PdfComic.stringField(ed, "/O") ?: return
                val p = PdfComic.intField(ed, "/P", 0)
                val id0 = PdfComic.hexToBytes(id)
                // Key size in bytes from /Length in bits, at least 5: 40 gives 5, 128 gives 16.
                val n = maxOf(5, len / 8)
                // The padded empty user password is all of PAD, followed by up to 32 bytes of /O,
                // /P as four bytes and the first ID.
                var derived = PdfComic.md5(PAD, o.copyOfRange(0, minOf(32, o.size)), PdfComic.le32(p), id0)
                if (r >= 3) {
                    // Revision 3 and later rehash the first n bytes 50 more times.
                    repeat(50) {
                        derived = PdfComic.md5(derived.copyOfRange(0, minOf(n, derived.size)))
                    }
                }
                key = derived.copyOfRange(0, minOf(n, derived.size))
                keyLength = n
            }
        }

        /** Decrypts an object's data with its per-object RC4 key; returns `raw` when the document isn't encrypted. */
        private fun decrypt(num: Int, gen: Int, raw: ByteArray): ByteArray {
            val fileKey = key ?: return raw
            // Per-object key from the file key plus three bytes of the object number and two of
            // the generation, cut to n + 5 bytes but never over 16: n = 5 gives 10, n = 16 gives
            // 16.
            val objectKey = PdfComic.md5(
                fileKey,
                PdfComic.le32(num).copyOfRange(0, 3),
                PdfComic.le32(gen).copyOfRange(0, 2)
            ).copyOfRange(0, minOf(keyLength + 5, 16))
            return PdfComic.rc4(objectKey, raw)
        }

        private companion object {
            private val INTEGER: Regex
            private val LENGTH_REF: Regex
        }
    }
}
