package com.calrolia.tv.comics

class PdfComic {

    /** One indirect object: where its header starts, where its body begins,
     *  and the generation the file itself declares. */
    class ObjEntry(val headerStart: Long, val bodyStart: Long, val gen: Int)

    /** A parsed indirect object: dictionary text before any stream, plus the
     *  raw-data offsets if it carries one. */
    private class ObjBody(
        val bodyStart: Long,
        val gen: Int,
        val dict: String,
        val streamAt: Long,
        val dataStart: Long
    )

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
        private val bodies = object : LinkedHashMap<Int, ObjBody>() {}

        private var walkReads = 0

        // One sliding window serves the small reads, which mostly fall near
        // the same offsets.
        private val reader = WindowReader(source, length)

        /** The object's body (dictionary plus any stream offsets), parsed
         *  once and cached. The dictionary ends at the first `stream` or
         *  `endobj`, so a stream's bytes are never taken for dictionary
         *  entries. */
        private suspend fun body(num: Int): ObjBody? {
            bodies[num]?.let { return it }
            val loc = objects[num] ?: return null
            // The cap counts only bodies parsed from the file, since cached hits return earlier.
            // After 20000 parses every further uncached lookup yields null, which bounds the reads
            // a looping object graph can cause.
            if (++walkReads > 20000) return null
            var win = readAt(loc.headerStart, 4 * 1024)
            if (win.isEmpty()) return null
            val h = HEADER.find(win) ?: return null
            // The header must begin the window, with only leading whitespace allowed. An index
            // offset that lands mid-object is rejected rather than scanned forward.
            if (h.range.first != 0) return null
            // An index entry that points at a different object number is treated as absent.
            if (h.groupValues[1].toIntOrNull() != num) return null
            // If the generation in the file cannot be parsed as an Int, the generation from the
            // index is used instead.
            val gen = h.groupValues[2].toIntOrNull() ?: loc.gen
            val bodyStart = loc.headerStart + h.range.last + 1
            var rel = win.substring(h.range.last + 1)
            // When the first window holds neither `stream` nor `endobj` and
            // the file goes on, read a wider window before cutting the
            // dictionary.
            var reachedEnd = loc.headerStart + win.length >= length
            var term = terminator(rel)
            if (term < 0 && !reachedEnd) {
                val wide = readAt(loc.headerStart, 68 * 1024)
                if (wide.length > win.length) {
                    win = wide
                    rel = win.substring(h.range.last + 1)
                    reachedEnd = loc.headerStart + win.length >= length
                    term = terminator(rel)
                }
            }
            // With a terminator, the dictionary stops there, capped at 64 KiB. If the file ends
            // with no terminator, the dictionary is empty. Otherwise the whole window, up to 64
            // KiB, is taken.
            val cap = when {
                term >= 0 -> minOf(term, 64 * 1024)
                reachedEnd -> 0
                else -> minOf(rel.length, 64 * 1024)
            }
            val dict = rel.substring(0, minOf(cap, rel.length))

            // `\bstream\b` does not match inside `endstream`, because there is no word boundary
            // between the `d` and the `s`.
            val sm = STREAM_KEYWORD.find(rel)
            val endobj = rel.indexOf("endobj")
            // A `stream` keyword after `endobj` belongs to a later object, so it does not count.
            val hasStream = sm?.range?.first != null &&
                (endobj < 0 || sm.range.first < endobj)
            val streamAt = if (hasStream) bodyStart + sm!!.range.first else -1L
            val dataStart = if (!hasStream) -1L else {
                // Six is the length of `stream`. The end-of-line after it is skipped, with CRLF
                // checked first. For example, `stream\r\n` at index 10 gives data at 18, and
                // `stream\n` gives 17.
                var ds = sm!!.range.first + 6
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

        private fun terminator(rel: String): Int {
            val s = STREAM_KEYWORD.find(rel)
            val sStart = s?.range?.first ?: -1
            val eStart = rel.indexOf("endobj")
            return when {
                // Returns the earlier of `stream` and `endobj`, or -1 when neither appears.
                sStart == -1 -> eStart; eStart == -1 -> sStart; else -> minOf(sStart, eStart)
            }
        }

        /** Read up to `want` bytes at `offset` from the sliding window. */
        private suspend fun readAt(offset: Long, want: Int): String =
            reader.at(offset, want)

        companion object {
            private val HEADER = Regex("""^\s*(\d+)\s+(\d+)\s+obj\b""")
            private val OBJECTS = Regex("""(\d+)\s+(\d+)\s+obj\b""")
            private val STREAM_KEYWORD = Regex("""\bstream\b""")
            private const val STREAM_LEN = 6
            private val INTEGER = Regex("""-?\d+""")
            private val LENGTH_REF = Regex("""/Length\s+(\d+)\s+\d+\s+R""")
            private val ROOT_REF = Regex("""/Root\s+(\d+)\s+\d+\s+R""")
            private val ENCRYPT_REF = Regex("""/Encrypt\s+(\d+)\s+\d+\s+R""")
            private val ID_HEX = Regex("""/ID\s*\[\s*<([0-9A-Fa-f\s]+)>""")
            private val PAGES_REF = Regex("""/Pages\s+(\d+)\s+\d+\s+R""")
            private val PARENT_REF = Regex("""/Parent\s+(\d+)\s+\d+\s+R""")
            private val RESOURCES_REF = Regex("""/Resources\s+(\d+)\s+\d+\s+R""")
            private val RESOURCES_INLINE = Regex("""/Resources\s*<<""")
            private val XOBJECT_REF = Regex("""/XObject\s+(\d+)\s+\d+\s+R""")
            private val XOBJECT_INLINE = Regex("""/XObject\s*<<""")
            private val TYPE_PAGES = Regex("""/Type\s*/Pages""")
            private val TYPE_PAGE = Regex("""/Type\s*/Page\b""")
            private val KIDS = Regex("""/Kids\s*\[(.*?)]""", RegexOption.DOT_MATCHES_ALL)
            private val START_XREF = Regex("""startxref\s+(\d+)""")
            private val XREF_KEYWORD = Regex("""^\s*xref\b""")
            private val XREF_SUBSECTION = Regex("""^\s*(\d+)\s+(\d+)\s*[\r\n]""")
            // Each entry is a 10-digit offset, a 5-digit generation, and `n` (in use) or `f`
            // (free).
            private val XREF_ENTRY = Regex("""(\d{10})\s(\d{5})\s([nf])""")
            private val PREV = Regex("""/Prev\s+(\d+)""")
        }
    }
}
