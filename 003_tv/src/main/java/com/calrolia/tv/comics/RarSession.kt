package com.calrolia.tv.comics

import com.github.junrar.Archive
import com.github.junrar.rarfile.FileHeader
import java.io.ByteArrayOutputStream
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * One RAR archive held open so consecutive entry reads don't re-open it. Reads are
 * strictly sequential — see [lock].
 *
 * Disposal is deferred until any in-flight extraction finishes (see [closed]/[released]):
 * [close] only calls [Archive.close] under [lock], and the in-flight read always re-checks
 * [closed] under the lock before returning, disposing the archive itself if needed.
 */
class RarSession(
    private val archive: Archive,
    private val headers: Map<String, FileHeader>,
) {
    private val lock = Mutex()

    // Set by close(); a read in flight sees it and disposes the archive itself.
    @Volatile
    private var closed = false

    // Makes the final Archive.close() exactly-once between read() and close() callers.
    private val released = AtomicBoolean(false)

    val names: List<String>
        get() = headers.keys.toList()

    /** Pull one entry's raw bytes, or null. Strictly sequential under [lock]. */
    suspend fun read(name: String): ByteArray? = lock.withLock {
        if (closed) return null
        val header = headers[name] ?: return null
        // Entries above 64 MiB are refused.
        if (header.fullUnpackSize <= 0L || header.fullUnpackSize > 67_108_864L) return null
        try {
            // Any extraction failure, or empty output, becomes null.
            val bytes = runCatching {
                // Presizing to the declared size avoids buffer regrowth.
                ByteArrayOutputStream(header.fullUnpackSize.toInt()).also { out ->
                    archive.extractFile(header, out)
                }.toByteArray().takeIf { it.isNotEmpty() }
            }.getOrNull()
            // close() sets the flag without the lock, so bytes finished after a close are
            // discarded.
            if (closed) null else bytes
        } finally {
            // close() may have been called mid-read and deferred disposal here; the lock is held.
            if (closed) releaseArchive()
        }
    }

    /** Mark closed; disposes now if idle, else the in-flight [read] disposes under the lock. */
    fun close() {
        closed = true
        // tryLock fails while a read holds the lock; that read's finally block disposes instead.
        if (lock.tryLock()) {
            try {
                releaseArchive()
            } finally {
                lock.unlock()
            }
        }
    }

    private fun releaseArchive() {
        // Exactly one caller closes the archive, and a failing close is swallowed.
        if (released.compareAndSet(false, true)) runCatching { archive.close() }
    }
}
