package com.calrolia.tv.comics

import java.io.IOException
import java.util.concurrent.CancellationException

class PdfComic {

    class ObjEntry(val headerStart: Long, val bodyStart: Long, val gen: Int)

    class RangedDoc {

        companion object {

            private class XrefSection(
                val entries: Map<Int, ObjEntry>,
                val root: Int?,
                val encrypt: Int?,
                val id: String?,
                /** Byte offset of the /Prev section; null when this is the last in the chain. */
                val prev: Long?,
            )
        }
    }

    class RangedPages(
        private var doc: RangedDoc?, private val pageObjects: List<Int>, val viaFallback: Boolean,
        val viaXref: Boolean,
    ) {
        val count: Int get() = pageObjects.size

        suspend fun jpeg(index: Int): ByteArray? {
            val document = doc ?: return null
            val num = pageObjects.getOrNull(index) ?: return null
            // Cancellation, I/O and out-of-memory propagate; any other failure yields null for
            // this page.
            return try {
                // Fallback documents serve the listed object's image directly.
                if (viaFallback) document.imageJpeg(num) else document.pageJpeg(num)
            } catch (e: CancellationException) {
                throw e
            } catch (e: IOException) {
                throw e
            } catch (e: OutOfMemoryError) {
                throw e
            } catch (e: Throwable) {
                null
            }
        }

        fun close() {
            // After close, jpeg returns null for every index.
            doc = null
        }
    }

    // Reads text at byte offsets, keeping the last window-sized read to answer nearby requests.
    private class WindowReader(
        private val source: ByteRangeSource,
        private val total: Long,
        private val window: Int = 8192,
    ) {
        private var base = -1L
        private var held = ""

        suspend fun at(offset: Long, want: Int): String {
            if (offset < 0L || offset >= total || want <= 0) return ""
            val need = minOf(want.toLong(), total - offset).toInt()
            if (base >= 0L && offset >= base && offset + need <= base + held.length) {
                val from = (offset - base).toInt()
                return held.substring(from, from + need)
            }
            // Read at least a window so nearby requests hit memory; e.g. want 20 at offset 100 of
            // 5000 reads 4900 bytes.
            val size = minOf(maxOf(need, window).toLong(), total - offset).toInt()
            // ISO-8859-1 maps each byte to one char, so string indexes equal byte offsets.
            val text = String(readWindow(source, offset, size), Charsets.ISO_8859_1)
            // A short read means the source ended early; failing keeps truncated text from passing
            // as complete.
            if (text.length < size) {
                throw IOException(
                    "the source gave out at ${offset + text.length} - wanted $size bytes at $offset of $total"
                )
            }
            // Larger reads are returned but not held, so the cache never exceeds one window.
            if (size <= window) {
                base = offset
                held = text
            }
            return text.substring(0, minOf(need, text.length))
        }
    }
}
