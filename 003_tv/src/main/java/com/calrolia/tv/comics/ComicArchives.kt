package com.calrolia.tv.comics

import java.io.Closeable

/**
 * Opens a comic of any readable [ComicKind] over a [ByteRangeSource] and hands it back as an
 * [OpenComic]: CBZ through [ZipArchive], CBR through [RarArchive], PDF through [PdfComic].
 */
object ComicArchives {
    private const val MIN_PAGE_CAP = 8 * 1024 * 1024
    private const val MAX_PAGE_CAP = 64 * 1024 * 1024

    /**
     * The most bytes one page (or one PDF stream) may take: an eighth of the heap this JVM may
     * grow to, kept between 8 MiB and 64 MiB (the archive readers' own entry cap).
     */
    fun heapAwarePageCap(maxHeap: Long = Runtime.getRuntime().maxMemory()): Int =
        (maxHeap / 8).coerceIn(MIN_PAGE_CAP.toLong(), MAX_PAGE_CAP.toLong()).toInt()

    /** Opens [ref]'s bytes from [source]; the kind comes from [ComicRef.fileHint]. */
    suspend fun open(ref: ComicRef, source: ByteRangeSource, pageCap: Int = heapAwarePageCap()): ComicOpen {
        val kind = ComicFile.kindOf(ref.fileHint) ?: return ComicOpen.NotAComic
        val opened = when (kind) {
            ComicKind.CBZ -> openZip(source, pageCap)
            ComicKind.CBR -> openRar(source)
            ComicKind.PDF -> openPdf(source, pageCap)
        }
        // Only an opened book owns the source from here on.
        if (opened !is ComicOpen.Opened) closeSource(source)
        return opened
    }

    private suspend fun openZip(source: ByteRangeSource, pageCap: Int): ComicOpen {
        val entries = ZipArchive.entries(source)
            ?: return ComicOpen.Unreadable("not a readable zip container")
        val byName = entries.associateBy { it.name }
        val pages = PageOrder.pages(entries.map { it.name })
        if (pages.isEmpty()) return ComicOpen.Unreadable("archive holds no page images")
        val info = entries.firstOrNull { isComicInfo(it.name) }
        return ComicOpen.Opened(ZipComic(source, pages.map { byName.getValue(it) }, info, pageCap))
    }

    private suspend fun openRar(source: ByteRangeSource): ComicOpen {
        when (RarArchive.formatOf(source)) {
            RarFormat.RAR5 -> return ComicOpen.NoReader(
                ComicKind.CBR,
                "a RAR5 container - Calrolia reads RAR4, which is what comic packers write",
            )
            RarFormat.NOT_RAR -> return ComicOpen.Unreadable("not a readable RAR container")
            RarFormat.RAR4 -> Unit
        }
        val session = when (val opened = RarArchive.open(source)) {
            is RarOpen.Opened -> opened.session
            is RarOpen.Empty -> return ComicOpen.Unreadable(opened.reason)
            is RarOpen.NoRuntime -> return ComicOpen.NoReader(ComicKind.CBR, opened.reason)
        }
        val names = session.names
        val pages = PageOrder.pages(names)
        if (pages.isEmpty()) {
            session.close()
            return ComicOpen.Unreadable("archive holds no page images")
        }
        return ComicOpen.Opened(RarComic(source, session, pages, names.firstOrNull(::isComicInfo)))
    }

    private suspend fun openPdf(source: ByteRangeSource, pageCap: Int): ComicOpen {
        val pages = PdfComic.openRanged(source, pageCap)
            ?: return ComicOpen.Unreadable("no DCTDecode page image found (encrypted with AES, or not a scan)")
        if (pages.count == 0) {
            pages.close()
            return ComicOpen.Unreadable("the PDF holds no pages")
        }
        return ComicOpen.Opened(PdfBook(source, pages))
    }

    /** `ComicInfo.xml` at the archive's root or in its one top folder, any case. */
    private fun isComicInfo(name: String): Boolean =
        name.replace('\\', '/').substringAfterLast('/').equals("ComicInfo.xml", ignoreCase = true)

    private fun closeSource(source: ByteRangeSource) {
        runCatching { (source as? Closeable)?.close() }
    }

    private class ZipComic(
        private val source: ByteRangeSource,
        private val entries: List<ZipEntry>,
        private val info: ZipEntry?,
        private val pageCap: Int,
    ) : OpenComic {
        override val pageNames: List<String> = entries.map { it.name }

        override suspend fun page(index: Int): ByteArray? {
            val entry = entries.getOrNull(index) ?: return null
            if (entry.uncompressedSize > pageCap) return null
            return ZipArchive.read(source, entry)
        }

        override suspend fun comicInfo(): ByteArray? = info?.let { ZipArchive.read(source, it) }

        override fun close() = closeSource(source)
    }

    private class RarComic(
        private val source: ByteRangeSource,
        private val session: RarSession,
        override val pageNames: List<String>,
        private val info: String?,
    ) : OpenComic {
        override suspend fun page(index: Int): ByteArray? = pageNames.getOrNull(index)?.let { session.read(it) }

        override suspend fun comicInfo(): ByteArray? = info?.let { session.read(it) }

        override fun close() {
            session.close()
            closeSource(source)
        }
    }

    /** A PDF's pages are its page images, named by number since the file names none. */
    private class PdfBook(
        private val source: ByteRangeSource,
        private val pages: PdfComic.RangedPages,
    ) : OpenComic {
        override val pageNames: List<String> = List(pages.count) { "page-%04d.jpg".format(it + 1) }

        override suspend fun page(index: Int): ByteArray? = pages.jpeg(index)

        override suspend fun comicInfo(): ByteArray? = null

        override fun close() {
            pages.close()
            closeSource(source)
        }
    }
}
