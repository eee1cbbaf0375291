package com.calrolia.tv.comics

import kotlin.math.min

class PdfComic {

    // One entry of the object table: object header offset, body offset and generation.
    class ObjEntry(
        val headerStart: Long,
        val bodyStart: Long,
        val gen: Int,
    )

    class RangedDoc private constructor(
        source: ByteRangeSource,
        private val length: Long,
        objects: MutableMap<Int, ObjEntry>,  // object# -> entry
        rootObj: Int?,
        encryptObj: Int?,
        idHex: String?,
        pageCap: Int,
        viaXref: Boolean,
    ) {

        companion object {
            private val START_XREF = Regex("""startxref\s+(\d+)""")

            /**
             * Opens a PDF over a byte source, trying the xref tables first and falling back to
             * building the object table by scanning. Returns null when no pages are found.
             */
            suspend fun open(source: ByteRangeSource, pageCap: Int): Pair<RangedDoc, List<Int>>? {
                val total = source.length()
                if (total <= 0) return null
                (fromXref(source, total, pageCap))?.let { doc ->
                    doc.setupCrypt()
                    val pages = doc.pageOrder()
                    // An xref table that yields no pages also falls through to scanning.
                    if (pages.isNotEmpty()) return doc to pages
                }
                // Fall back to building the object table by scanning the byte source.
                val scanned = fromScan(source, total, pageCap)
                scanned.setupCrypt()
                val pages = scanned.pageOrder()
                return if (pages.isNotEmpty()) scanned to pages else null
            }

            /** Opens a document by scanning only, without trying the xref tables. */
            suspend fun scanOnly(source: ByteRangeSource, pageCap: Int): RangedDoc? {
                val total = source.length()
                if (total <= 0) return null
                // Unlike open, this returns the document even when it has no pages.
                return fromScan(source, total, pageCap).also { it.setupCrypt() }
            }

            // ---- xref-table discovery: follows the /Prev chain of xref sections ----
            private suspend fun fromXref(source: ByteRangeSource, total: Long, pageCap: Int): RangedDoc? {
                val reader = WindowReader(source, total)
                // Reads the last 8192 bytes, or the whole file if it is smaller: a 5000-byte file
                // is read from offset 0.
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
                // Stops at a missing /Prev, an offset outside the file, an offset already seen (a
                // /Prev cycle) or after 32 sections. Because of short-circuiting, hops only counts
                // offsets that were new.
                while (off != null && off in 0 until total && visited.add(off) && hops++ < 32) {
                    // One unreadable section discards the whole xref result rather than keeping a
                    // partial table.
                    val section = readXrefSection(reader, off, total) ?: return null
                    // Newer sections (visited first) win; never overwrite an existing entry.
                    for ((k, v) in section.entries) if (!objects.containsKey(k)) objects[k] = v
                    // Past 500,000 objects the xref path gives up, and open falls back to
                    // scanning.
                    if (objects.size > 500_000) return null
                    // The first non-null value comes from the newest section, so later sections
                    // never replace it.
                    if (rootObj == null) rootObj = section.root
                    if (encryptObj == null) encryptObj = section.encrypt
                    if (idHex == null) idHex = section.id
                    off = section.prev
                }
                val root = rootObj ?: return null
                if (objects.isEmpty()) return null
                return RangedDoc(source, total, objects, root, encryptObj, idHex, pageCap, viaXref = true)
            }
        }
    }
}
