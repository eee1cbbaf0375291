package com.calrolia.tv.comics

/**
 * File-extension detection for comics: a small extension map used
 * when a file's kind has to be derived from its name.
 */
object ComicFile {
    private val BY_EXTENSION = mapOf(
        "cbz" to ComicKind.CBZ,
        "zip" to ComicKind.CBZ,
        "pdf" to ComicKind.PDF,
        "cbr" to ComicKind.CBR,
        "rar" to ComicKind.CBR,
    )

    /**
     * Kind for a file name, path, or URL: the last dot of the final
     * path segment, query/fragment stripped, case-insensitive. If that
     * does not map, the input is probed again with its query and
     * fragment cut off first. Null = not a comic.
     */
    fun kindOf(nameOrContainer: String?): ComicKind? {
        val candidate = nameOrContainer?.trim().orEmpty()
        if (candidate.isEmpty()) return null
        extensionOf(candidate)?.let { return it }
        // Catches dots inside a query, e.g. "book.cbz?v=1.2" first yields "2", then "cbz" once the
        // query is cut.
        return extensionOf(candidate.substringBefore('?').substringBefore('#'))
    }

    private fun extensionOf(candidate: String): ComicKind? {
        // Splits on both slash kinds, so URLs and Windows paths reduce to the file name.
        val leaf = candidate.substringAfterLast('/').substringAfterLast('\\')
        // Without a dot the whole name is tried, so a bare "cbz" also maps.
        val afterDot = if (leaf.contains('.')) leaf.substringAfterLast('.') else leaf
        val ext = afterDot.substringBefore('?').substringBefore('#').trim().lowercase()
        return BY_EXTENSION[ext]
    }

    /** The kinds that can be opened: cbz, pdf and cbr. */
    fun isReadable(kind: ComicKind?): Boolean = kind == ComicKind.CBZ || kind == ComicKind.PDF || kind == ComicKind.CBR
}
