package com.calrolia.tv.comics

import java.io.File

/**
 * Bounded, on-disk cache of DECODED page bytes, one directory per book, so re-reading a page never
 * decodes it again. No more than [MAX_PAGES_PER_BOOK] cached pages are kept per book; storing a page
 * that exceeds the bound evicts that book's least-recently-used pages.
 *
 * "Unused" is measured by [File.lastModified], bumped on every [cached] read (and set on [store]), so
 * eviction removes whatever the reader has not touched longest.
 */
class ComicPageCache(private val root: File) {

    /** How many pages one book may hold in the cache before the oldest are evicted to make room. */
    companion object {
        const val MAX_PAGES_PER_BOOK = 64
    }

    /**
     * In-memory count of cached pages per book, so [store] does not list the book's directory after
     * every page. The counter is seeded from disk once per book, adjusted on every confirmed write,
     * and re-seeded from disk after an eviction.
     */
    private val pagesPerBook = HashMap<String, Int>()

    /** The content-addressed directory holding one book's cached pages. */
    private fun bookDir(signature: String) = File(root, comicCacheKey(signature))

    /** The on-disk file for one cached page of one book. */
    private fun pageFile(signature: String, index: Int) = File(bookDir(signature), "$index.page")

    /**
     * The cached page file for ([signature], [index]) if it is present and COMPLETE, otherwise null.
     * A hit bumps the file's mtime so LRU eviction reflects real use, not insertion order.
     */
    fun cached(signature: String, index: Int): File? =
        pageFile(signature, index).takeIf { it.isFile && it.length() > 0L }?.also {
            // A failed bump only makes the page look older to eviction.
            runCatching { it.setLastModified(System.currentTimeMillis()) }
        }

    /**
     * Writes decoded [bytes] for one page and returns the file, or null if it could not be stored.
     * A re-store of an already-cached page overwrites in place and is NOT double-counted.
     */
    fun store(signature: String, index: Int, bytes: ByteArray, keep: Set<Int> = emptySet()): File? = runCatching {
        // The return leaves store itself, since runCatching is inline. Empty bytes are never
        // stored, which matches the non-empty check in cached.
        if (bytes.isEmpty()) return null
        val dir = bookDir(signature).apply { mkdirs() }
        val file = pageFile(signature, index)
        // Checked before the write, because afterwards the file always exists.
        val replacing = file.isFile // an overwrite must not count as +1
        // Read before the write, so a first-touch seed from disk does not already include this
        // page and then add it again.
        val onDiskBefore = countedPages(dir) // seeds from disk once
        // Write to a sibling then rename over the target, so a page file is never half-written.
        val tmp = File(dir, "$index.page.tmp")
        tmp.writeBytes(bytes)
        // The old page is removed first because File.renameTo can fail onto an existing file. The
        // copy covers a rename that still fails.
        if (file.exists()) file.delete()
        if (!tmp.renameTo(file)) {
            tmp.copyTo(file, overwrite = true)
            tmp.delete()
        }
        if (!file.isFile) return null // could not write (storage full/RO)
        val onDisk = onDiskBefore + (if (replacing) 0 else 1)
        setCountedPages(dir, onDisk)
        // Only when the tally says the book is over the bound is the directory walked; the count
        // after eviction becomes the new tally.
        if (onDisk > MAX_PAGES_PER_BOOK) {
            enforceCap(dir, just = file, keep = keep)
            // Re-counted from disk because failed deletes and spared pages can leave more than the
            // bound. If listing fails, the tally is kept.
            setCountedPages(dir, pageFilesIn(dir)?.size ?: onDisk)
        }
        file
    }.getOrNull()

    /** Deletes every other book's cached pages so only [signature]'s remain. */
    fun retainOnly(signature: String) {
        runCatching {
            val keep = comicCacheKey(signature)
            root.listFiles()?.forEach { if (it.name != keep) it.deleteRecursively() }
            // Tallies of deleted books are dropped, so a later store re-seeds them from disk
            // instead of trusting a stale count.
            synchronized(pagesPerBook) { pagesPerBook.keys.retainAll(setOf(keep)) }
        }
    }

    /** Deletes everything in the cache directory and forgets every tally. */
    fun clear() {
        runCatching { root.listFiles()?.forEach { it.deleteRecursively() } }
        synchronized(pagesPerBook) { pagesPerBook.clear() }
    }

    /** LRU-evicts the least-recently-used pages so at most [MAX_PAGES_PER_BOOK] remain; [just] is spared. */
    private fun enforceCap(dir: File, just: File, keep: Set<Int>) {
        val pages = pageFilesIn(dir) ?: return
        if (pages.size <= MAX_PAGES_PER_BOOK) return
        // The page just written and every page in [keep] are never evicted; the oldest of the rest go.
        val spared = buildSet { keep.forEach { add("$it.page") }; add(just.name) }
        // With 66 pages, the 2 oldest unspared pages go. Spared pages do not reduce that number.
        pages.filter { it.name !in spared }.sortedBy { it.lastModified() }
            .take(pages.size - MAX_PAGES_PER_BOOK)
            .forEach { runCatching { it.delete() } }
    }

    /** One listing of the book's cached page files. */
    private fun pageFilesIn(dir: File): Array<File>? =
        dir.listFiles { f -> f.isFile && f.name.endsWith(".page") }

    /** The counted page total for this book: seeded from disk on first touch, tracked after. */
    private fun countedPages(dir: File): Int = synchronized(pagesPerBook) {
        // Keyed by directory name, the same cache key that retainOnly keeps.
        pagesPerBook.getOrPut(dir.name) { pageFilesIn(dir)?.size ?: 0 }
    }

    private fun setCountedPages(dir: File, count: Int) = synchronized(pagesPerBook) {
        pagesPerBook[dir.name] = count
    }
}
