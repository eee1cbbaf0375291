package com.calrolia.tv.comics

import com.calrolia.tv.comics.reader.ComicReading
import com.calrolia.tv.comics.reader.PagePrefetch
import com.calrolia.tv.data.ioDispatcher
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * A [ComicReading] over an [OpenComic] whose pages are extracted once into the on-disk
 * [ComicPageCache] and served to the reader as cached files.
 *
 * ### Two lanes
 *
 * Every extraction runs behind [archiveLock]. Background fetches additionally queue on [fillLock], so
 * they never overlap one another, while the page on screen skips that queue and waits on
 * [archiveLock] alone.
 *
 * ### Lifetime
 *
 * [closed] lets an extraction already in progress finish before the book is torn down. Teardown is
 * single-shot ([released]) and runs either in [close] when no page is mid-extraction, or at the end of
 * the extraction that held the lock when the book was closed.
 */
internal class CachedComicReading(
    private val signature: String,
    private val book: OpenComic,
    private val cache: ComicPageCache,
    override val title: String?,
) : ComicReading {

    override val pageCount: Int = book.pageCount

    private val archiveLock = Mutex()

    /** Lane for background fetches only; a priority fetch does not take it. */
    private val fillLock = Mutex()

    /** Set once the reader closes this book, while its [archiveLock] may still be held. */
    @Volatile private var closed = false

    /** Guards the single release: [close] and a finishing extraction may both reach it. */
    private val released = AtomicBoolean(false)

    /**
     * The pages around the one being read, handed to the cache with every stored page.
     *
     * Volatile rather than written under a lock: a single field write is atomic.
     */
    @Volatile private var readerWindow: Set<Int> = emptySet()

    override suspend fun pageModel(index: Int, nowReading: Boolean): Any? {
        // With 10 pages, only indices 0 to 9 are served.
        if (index !in 0 until pageCount) return null
        if (nowReading) {
            // The window is updated before the cache check, so every later store pins the pages
            // around the current one.
            readerWindow = (PagePrefetch.window(index, pageCount) + index).toSet()
        }
        cache.cached(signature, index)?.let { return it }
        return fetch(index, priority = nowReading)
    }

    override suspend fun prefetch(indices: List<Int>) {
        for (index in indices) {
            // Stops between pages once the prefetch is cancelled.
            currentCoroutineContext().ensureActive()
            if (cache.cached(signature, index) != null) continue
            fetch(index, priority = false)
        }
    }

    override fun close() {
        closed = true
        // Tear the book down now if nothing is mid-extraction. Otherwise the extraction holding the
        // lock sees [closed] and releases the book once it is done.
        if (archiveLock.tryLock()) {
            try {
                releaseBook()
            } finally {
                archiveLock.unlock()
            }
        }
    }

    private suspend fun fetch(index: Int, priority: Boolean): File? = withContext(ioDispatcher) {
        // The on-screen page skips the background queue, so it waits at most for the one
        // extraction in progress.
        if (priority) readArchive(index) else fillLock.withLock { readArchive(index) }
    }

    /** One extraction under [archiveLock]; releases the book afterwards if it was closed meanwhile. */
    private suspend fun readArchive(index: Int): File? {
        try {
            return archiveLock.withLock {
                try {
                    if (closed) return null
                    // Another fetch may have stored it while this one waited for the lock.
                    cache.cached(signature, index)?.let { return it }
                    val bytes = try {
                        book.page(index)
                    } catch (e: CancellationException) {
                        // Cancellation is rethrown so a cancelled fetch stops instead of being
                        // reported as a missing page; any other failure yields null.
                        throw e
                    } catch (_: Throwable) {
                        null
                    }
                    // The book may have been closed while the page was read, so a late result is
                    // dropped rather than stored.
                    if (bytes == null || closed) return null
                    cache.store(signature, index, bytes, keep = readerWindow)
                } finally {
                    // This runs on every exit, including early returns and errors, because close()
                    // could not take the lock and left the release to this holder.
                    if (closed) releaseBook()
                }
            }
        } finally {
            // close() may have run after the check above but before the unlock; once the lock is
            // free, whichever side takes it next releases the book.
            if (closed && archiveLock.tryLock()) {
                try {
                    releaseBook()
                } finally {
                    archiveLock.unlock()
                }
            }
        }
    }

    private fun releaseBook() {
        // Only the first caller closes the book; a failure while closing is swallowed.
        if (released.compareAndSet(false, true)) runCatching { book.close() }
    }
}
