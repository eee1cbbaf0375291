package com.calrolia.tv.comics

/**
 * Access order is on, so reads refresh recency and the eldest entry is the least recently used.
 */
internal class BodyCache : LinkedHashMap<Int, PdfComic.ObjBody>(32, 0.75f, true) {
        // Evicts past 96 bodies, or past 1 MiB of dict text while more than one body remains.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Int, PdfComic.ObjBody>): Boolean {
            if (size > 96) return true
            // Total dict length is recomputed over every body on each insert.
            var total = 0; for (b in values) total += b.dict.length
            return total > 1_048_576 && size > 1
        }
    }
