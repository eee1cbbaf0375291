package com.calrolia.tv.comics

/**
 * Page ordering for comic archives.
 *
 * Pages are archive entries taken in NAME order, not archive order.
 *
 * The sort below is deliberately a hand-rolled natural order rather than
 * `String.compareTo`: page 10 must follow page 9, and 12 chapter folders must
 * not interleave as 1, 10, 11, 2.
 */
object PageOrder {

    /**
     * Picture formats a CBZ/CBR page can be. A stray text or XML entry must
     * never become a page.
     */
    private val IMAGE_EXTENSIONS = setOf("jpg", "jpeg", "png", "webp", "gif", "bmp")

    /**
     * True when [entryName] is a page image. Directories are skipped, and so
     * are `__MACOSX/...` entries, hidden (dot-prefixed) entries and names
     * without an image extension.
     */
    fun isPageImage(entryName: String?): Boolean {
        if (entryName.isNullOrEmpty()) return false
        if (entryName.endsWith("/")) return false
        if (entryName.startsWith("__MACOSX/")) return false
        // Both '/' and '\' count as separators, so entries stored with Windows-style paths still
        // give the bare file name.
        val leaf = entryName.substringAfterLast('/').substringAfterLast('\\')
        if (leaf.isEmpty() || leaf.startsWith(".")) return false
        // Without a dot, substringAfterLast would return the whole leaf as its extension.
        if (!leaf.contains('.')) return false
        val ext = leaf.substringAfterLast('.').lowercase()
        return ext in IMAGE_EXTENSIONS
    }

    /**
     * Compares two names the way a person reads them: digit runs compare as
     * numbers, everything else case-insensitively.
     *
     * Numeric runs compare by value after dropping leading zeros, by length
     * first and then digit by digit, without parsing anything to a number.
     */
    fun compare(left: String, right: String): Int {
        val a = tokenize(left)
        val b = tokenize(right)
        var i = 0
        while (i < a.size && i < b.size) {
            val x = a[i]
            val y = b[i]
            val cmp = if (x.isNotEmpty() && y.isNotEmpty() && x[0].isDigit() && y[0].isDigit()) {
                // Leading zeros are dropped and an all-zero run becomes "0". So "007" vs "10"
                // compares "7" (length 1) with "10" (length 2), and 7 sorts first. Nothing is
                // parsed, so long digit runs cannot overflow.
                val xs = x.trimStart('0').ifEmpty { "0" }
                val ys = y.trimStart('0').ifEmpty { "0" }
                if (xs.length != ys.length) xs.length - ys.length else xs.compareTo(ys)
            } else {
                // At a position where one token is digits and the other is not, the tokens compare
                // by character code.
                x.compareTo(y)
            }
            if (cmp != 0) return cmp
            i++
        }
        // When every shared token ties, the name with fewer tokens sorts first, so "page" comes
        // before "page1".
        return a.size - b.size
    }

    /** Splits into alternating runs of digits and non-digits. */
    private fun tokenize(name: String): List<String> {
        val out = ArrayList<String>()
        // Lowercasing before the split is what makes the comparison case-insensitive.
        val lower = name.lowercase()
        var i = 0
        while (i < lower.length) {
            val digit = lower[i].isDigit()
            var j = i
            while (j < lower.length && lower[j].isDigit() == digit) j++
            out += lower.substring(i, j)
            i = j
        }
        return out
    }

    /**
     * The reading order of a book: its page entries, naturally sorted. The
     * index in this list is the page index.
     */
    fun pages(entryNames: List<String>): List<String> =
        entryNames.filter(::isPageImage).sortedWith { a, b -> compare(a, b) }

    /** The cover is entry zero of the reading order. */
    fun cover(entryNames: List<String>): String? = pages(entryNames).firstOrNull()
}
