package com.calrolia.tv.comics

import java.io.IOException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

object PdfComic {

    internal class ObjEntry(val headerStart: Long, val bodyStart: Long, val gen: Int)

    class RangedDoc private constructor(
        val source: ByteRangeSource,
        private val length: Long,
        private val objects: Map<Int, ObjEntry>,
        private val rootObj: Int?,
        private val encryptObj: Int?,
        private val idHex: String?,
        private val pageCap: Int,
        private val viaXref: Boolean,
    ) {
        companion object {
            private const val CHUNK = 1024 * 1024

            /**
             * The lookbehind stops a match from starting inside a longer number, so "112 0 obj"
             * never also yields object 12.
             */
            private val OBJECTS = Regex("""(?<![0-9])(\d+)\s+(\d+)\s+obj\b""")
            private val ROOT_REF = Regex("""/Root\s+(\d+)\s+\d+\s+R""")
            private val ENCRYPT_REF = Regex("""/Encrypt\s+(\d+)\s+\d+\s+R""")
            private val ID_HEX = Regex("""/ID\s*\[\s*<([0-9A-Fa-f]*)""")
            private val XREF_KEYWORD = Regex("""\Axref\s*""")
            private val XREF_SUBSECTION = Regex("""\A(\d+)\s+(\d+)\s""")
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
                val kw = XREF_KEYWORD.find(head) ?: return null
                pos += kw.range.last + 1
                val entries = HashMap<Int, ObjEntry>()
                var guard = 0
                // This caps a section at 1024 subsections.
                while (guard++ < 1024) {
                    head = reader.at(pos, 64)
                    val sub = XREF_SUBSECTION.find(head) ?: break
                    val firstNum = sub.groupValues[1].toIntOrNull() ?: return null
                    val count = sub.groupValues[2].toIntOrNull() ?: return null
                    // A negative or oversized count is treated as a malformed section rather than
                    // read.
                    if (count < 0 || count > 200000) return null
                    pos += sub.range.last + 1
                    var done = 0
                    while (done < count) {
                        val batch = minOf(count - done, 2048)
                        // Classic cross-reference entries are 20 bytes each, plus a little slack:
                        // 2048 entries read 40,964 bytes.
                        val blob = reader.at(pos, batch * 20 + 4)
                        var taken = 0
                        var consumed = 0
                        for (e in XREF_ENTRY.findAll(blob)) {
                            if (taken >= batch) break
                            val offset = e.groupValues[1].toLongOrNull() ?: return null
                            val gen = e.groupValues[2].toIntOrNull() ?: 0
                            // Entries are numbered in order from the subsection's first number.
                            val num = firstNum + done + taken
                            // Free entries, offsets outside the file and numbers already recorded
                            // are skipped. The first section read keeps its entry, and -1 marks a
                            // body start not yet known.
                            if (e.groupValues[3] == "n" && offset in 1..<total && num !in entries) {
                                entries[num] = ObjEntry(offset, -1, gen)
                            }
                            taken++
                            consumed = e.range.last + 1
                        }
                        // A batch yielding no entries cannot advance, so the section is rejected
                        // instead of looping.
                        if (taken == 0) return null
                        done += taken
                        pos += consumed
                    }
                }
                val trailerBlob = reader.at(pos, 8192)
                val t = trailerBlob.indexOf("trailer")
                // With no "<<" after "trailer", indexOf gives -1 and the search starts at
                // "trailer". With no "trailer", the whole blob is searched.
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
                    currentCoroutineContext().ensureActive()
                    // Each window overlaps the next by 512 bytes, so a header that straddles a
                    // chunk boundary is still matched whole.
                    val want = minOf((CHUNK + 512).toLong(), total - base).toInt()
                    val bytes = readWindow(source, base, want)
                    if (bytes.isEmpty()) break
                    // A short read here would slide every later offset and silently drop objects.
                    if (bytes.size < want) {
                        throw IOException("the source gave out at ${base + bytes.size} - wanted $want bytes at $base of $total")
                    }
                    // ISO-8859-1 maps each byte to one char, so string indices equal byte offsets.
                    val text = String(bytes, Charsets.ISO_8859_1)
                    // Only starts in the first CHUNK belong to this window; the extra bytes are lookahead.
                    val span = if (base + CHUNK >= total) text.length else CHUNK
                    for (m in OBJECTS.findAll(text)) {
                        if (m.range.first >= span) break
                        val num = m.groupValues[1].toIntOrNull() ?: continue
                        // A later header with the same number replaces the earlier entry, so the
                        // last one in the file wins.
                        objects[num] = ObjEntry(base + m.range.first, base + m.range.last + 1, m.groupValues[2].toIntOrNull() ?: 0)
                    }
                    // The first /Root, /Encrypt and /ID found in the file are kept.
                    if (rootRef == null) {
                        val r = ROOT_REF.find(text)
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
                    // Advancing by CHUNK rather than by the bytes read rescans the lookahead as
                    // the next window's start.
                    base += CHUNK
                }
                return RangedDoc(source, total, objects, rootRef, encryptRef, idHex, pageCap, viaXref = false)
            }
        }
    }
}
