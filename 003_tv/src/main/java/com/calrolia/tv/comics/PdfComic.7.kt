package com.calrolia.tv.comics

object PdfComic {

    private class ObjBody(
        val bodyStart: Long,
        val gen: Int,
        val dict: String,
        val streamAt: Long,
        val dataStart: Long,
    )

    /** Reads objects on demand from a [ByteRangeSource]. */
    class RangedDoc private constructor(
        private val source: ByteRangeSource,
        private val length: Long,
        private val objects: Map<Int, ObjEntry>,
        private val rootObj: Int?,
        private val encryptObj: Int?,
        private val idHex: String?,
        private val pageCap: Int,
        private val viaXref: Boolean,
    ) {
        private suspend fun imageCandidates(pageNum: Int): List<Int> {
            val res = resources(pageNum)
            if (res.isEmpty()) return emptyList()
            val ref = XOBJECT_REF.find(res)
            if (ref == null) {
                val inline = XOBJECT_INLINE.find(res) ?: return emptyList()
                // Start at the opening "<<" of the inline dictionary.
                return refs(balancedDict(res, inline.range.last + 1 - 2))
            }
            // When both forms match, the indirect reference is used and the inline dictionary is
            // ignored.
            return refs(objDict(ref.groupValues[1].toInt()))
        }

        suspend fun pageJpeg(pageNum: Int): ByteArray? {
            val images = ArrayList<Pair<Int, Long>>()
            for (num in imageCandidates(pageNum)) {
                val b = body(num) ?: continue
                if (!b.dict.contains("/Image") || !b.dict.contains("/DCTDecode")) continue
                images.add(num to streamSize(num))
            }
            // The largest DCT stream is tried first, so the main page image wins over small
            // thumbnails or overlays. With one or no image, the order is already final.
            if (images.size > 1) images.sortByDescending { it.second }

            // If one candidate fails to decode, the next largest is tried. Null means no candidate
            // yielded a JPEG.
            for ((num, _) in images) {
                imageJpeg(num)?.let { return it }
            }
            return null
        }

        suspend fun imageJpeg(num: Int): ByteArray? {
            val b = body(num) ?: return null
            if (!b.dict.contains("/Image") || !b.dict.contains("/DCTDecode")) return null
            val raw = objStream(num) ?: return null
            // Decryption runs on the raw stream before any filter is undone, because the stored
            // stream data is what gets encrypted.
            var payload = decrypt(num, b.gen, raw)
            if (b.dict.contains("/FlateDecode")) {
                // Inflation is capped at pageCap, and a failed or oversized inflate gives up on
                // this image instead of returning partial data.
                payload = inflate(payload, pageCap) ?: return null
            }
            return trimJpeg(payload)
        }

        /** Numbers of the objects that are embedded JPEG images, probing at most 4000 objects. */
        suspend fun imageObjectNumbers(): List<Int> {
            val out = ArrayList<Int>()
            var probes = 0
            // Ascending object order keeps the result and the 4000-probe cutoff repeatable across
            // calls.
            for (num in objects.keys.sorted()) {
                if (probes++ >= 4000 || out.size >= 5000) break
                val d = objDict(num)
                if (d.contains("/Image") && d.contains("/DCTDecode")) out.add(num)
            }
            return out
        }

        companion object {
            // Resources either reference the XObject dictionary indirectly ("/XObject N 0 R") or hold
            // it inline ("/XObject << /Im0 5 0 R >>"); see [balancedDict].
            private val XOBJECT_REF = Regex("""/XObject\s+(\d+)\s+\d+\s+R""")
            private val XOBJECT_INLINE = Regex("""/XObject\s*<<""")
        }
    }
}
