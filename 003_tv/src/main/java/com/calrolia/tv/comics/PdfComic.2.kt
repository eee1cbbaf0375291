package com.calrolia.tv.comics

import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.math.min

class PdfComic {

    suspend fun openRanged(source: ByteRangeSource, pageCap: Int): RangedPages? {
        // Cancellation, I/O errors and out-of-memory propagate; any other parse failure yields null.
        return try {
            // The return inside let exits openRanged directly, so the scan fallback runs only when
            // RangedDoc.open gives null.
            RangedDoc.open(source, pageCap)?.let { (doc, numbers) ->
                return RangedPages(doc, numbers, false, doc.viaXref)
            }
            // No usable table: fall back to scanning the file for image objects.
            val rescued = RangedDoc.scanOnly(source, pageCap) ?: return null
            val fallbackNumbers = rescued.imageObjectNumbers()
            if (fallbackNumbers.isEmpty()) null else RangedPages(rescued, fallbackNumbers, true, false)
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

    suspend fun coverRanged(source: ByteRangeSource, pageCap: Int): ByteArray? {
        val pages = openRanged(source, pageCap) ?: return null
        return try {
            // Only the first three pages are tried; the first that yields a JPEG wins.
            for (i in 0 until min(pages.count, 3)) {
                pages.jpeg(i)?.let { return it }
            }
            null
        } finally {
            // Runs on early return and on exceptions, so pages never outlive this call.
            pages.close()
        }
    }

}
