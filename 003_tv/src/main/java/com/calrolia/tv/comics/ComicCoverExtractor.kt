package com.calrolia.tv.comics

/**
 * Turns a comic [ByteRangeSource] into cover bytes, and reports *why* when it can't.
 *
 * A kind that cannot be read is distinguished from a file that is simply not a
 * comic. CBZ, CBR and PDF are all read through [ByteRangeSource] rather than
 * whole.
 */
class ComicCoverExtractor(
    /**
     * Cap for the PDF path, defaulted to [ComicArchives.heapAwarePageCap].
     *
     * CBZ/CBR do not use it; only the PDF path reads this.
     */
    private val pageCap: Int = ComicArchives.heapAwarePageCap(),
    /**
     * Whether to detect a double-page spread and crop to one page. When off, the
     * whole first page is returned with no crop.
     */
    private val detectSpreads: Boolean = true,
) {

    suspend fun extract(ref: ComicRef, source: ByteRangeSource): CoverResult {
        // The kind comes from the file hint alone, so an unrecognised hint returns NotAComic
        // before any byte of the source is read.
        val kind = ComicFile.kindOf(ref.fileHint)
            ?: return CoverResult.NotAComic

        // Exhaustive over ComicKind, so a new kind will not compile until it is routed here.
        return when (kind) {
            ComicKind.CBR -> fromRar(source)
            ComicKind.CBZ -> fromZip(source)
            ComicKind.PDF -> fromPdf(source)
        }
    }

    // --- CBZ / CBR --------------------------------------------------------------

    private suspend fun fromZip(source: ByteRangeSource): CoverResult {
        val entries = ZipArchive.entries(source)
            ?: return CoverResult.NoCover("not a readable zip container")
        // On duplicate entry names the last entry wins.
        val byName = entries.associateBy { it.name }
        val coverName = PageOrder.cover(entries.map { it.name })
            ?: return CoverResult.NoCover("archive holds no page images")
        // PageOrder.cover returns a name, which has to be mapped back to its entry before the
        // read.
        val entry = byName[coverName]
            ?: return CoverResult.NoCover("archive holds no page images")
        val bytes = ZipArchive.read(source, entry)
            ?: return CoverResult.NoCover("cover entry \"$coverName\" could not be read")
        return finish(bytes)
    }

    private suspend fun fromRar(source: ByteRangeSource): CoverResult {
        // The container format is checked before any entry is read, so RAR5 and non-RAR input are
        // rejected cheaply.
        when (RarArchive.formatOf(source)) {
            RarFormat.RAR5 ->
                return CoverResult.NoCover("a RAR5 container - Calrolia reads RAR4, which is what comic packers write")
            RarFormat.NOT_RAR ->
                return CoverResult.NoCover("not a readable RAR container")
            RarFormat.RAR4 -> Unit
        }
        // NoRuntime becomes NoReader, keeping "this kind cannot be read here" apart from "this
        // file has no cover".
        return when (val read = RarArchive.cover(source, PageOrder::cover)) {
            is RarRead.Entry -> finish(read.bytes)
            is RarRead.Empty -> CoverResult.NoCover(read.reason)
            is RarRead.NoRuntime -> CoverResult.NoReader(ComicKind.CBR, read.reason)
        }
    }

    // --- PDF --------------------------------------------------------------------

    private suspend fun fromPdf(source: ByteRangeSource): CoverResult {
        // Only this path passes pageCap on.
        val jpeg = PdfComic.coverRanged(source, pageCap)
            ?: return CoverResult.NoCover(
                "no DCTDecode page image found (encrypted with AES, or not a scan)",
            )
        return finish(jpeg)
    }

    // --- Shared postprocessing --------------------------------------------------

    /**
     * Trim the JPEG, find the spread crop, and wrap the result.
     *
     * A recognisable non-JPEG image is passed through whole with no crop, even
     * when its data happens to hold JPEG markers. Anything else comes out
     * [CoverResult.NoCover].
     */
    private fun finish(bytes: ByteArray): CoverResult {
        // A non-JPEG image is returned whole; it never reaches SpreadDetector, so it never gets a
        // crop.
        if (looksLikeImage(bytes)) return CoverResult.Extracted(bytes, null)
        val jpeg = PdfComic.trimJpeg(bytes) ?: return CoverResult.NoCover("first page is not an image we recognise")
        val crop = if (detectSpreads) SpreadDetector.detect(jpeg) else null
        return CoverResult.Extracted(jpeg, crop)
    }

    /**
     * Recognise PNG, GIF, BMP and WebP pages by their own magic bytes.
     */
    private fun looksLikeImage(b: ByteArray): Boolean {
        // Twelve bytes are needed for the WebP check at index 11, so shorter input is rejected
        // even when it starts like PNG, GIF or BMP.
        if (b.size < 12) return false
        // PNG
        if (b[0] == 0x89.toByte() && b[1] == 'P'.code.toByte() && b[2] == 'N'.code.toByte() && b[3] == 'G'.code.toByte()) return true
        // GIF
        if (b[0] == 'G'.code.toByte() && b[1] == 'I'.code.toByte() && b[2] == 'F'.code.toByte()) return true
        // BMP
        if (b[0] == 'B'.code.toByte() && b[1] == 'M'.code.toByte()) return true
        // WebP: "RIFF....WEBP"
        if (b[0] == 'R'.code.toByte() && b[1] == 'I'.code.toByte() && b[2] == 'F'.code.toByte() && b[3] == 'F'.code.toByte() &&
            b[8] == 'W'.code.toByte() && b[9] == 'E'.code.toByte() && b[10] == 'B'.code.toByte() && b[11] == 'P'.code.toByte()
        ) return true
        return false
    }

    companion object {
        /**
         * The ceiling this extractor used to read comic PDFs to - 96 MiB. No longer
         * used: the whole-file read is gone.
         */
        @Deprecated(
            "The whole-file PDF read is gone - the cover is range-read. Use ComicArchives.heapAwarePageCap().",
        )
        /**
         * 96 × 1,048,576 = 100,663,296 bytes, which still fits in an Int.
         */
        const val DEFAULT_PDF_READ_CAP = 96 * 1024 * 1024
    }
}
