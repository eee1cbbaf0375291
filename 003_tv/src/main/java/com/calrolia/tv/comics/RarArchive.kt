package com.calrolia.tv.comics

import com.github.junrar.Archive
import com.github.junrar.io.SeekableReadOnlyByteChannel
import com.github.junrar.rarfile.FileHeader
import com.github.junrar.volume.Volume
import com.github.junrar.volume.VolumeManager
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.math.min
import kotlinx.coroutines.runBlocking

/**
 * A RAR archive, randomly accessed through a [ByteRangeSource], by the junrar
 * library.
 */
object RarArchive {
    /** Marker shared by RAR4 and RAR5. */
    private val MARK = byteArrayOf(0x52, 0x61, 0x72, 0x21, 0x1A, 0x07)

    /** One entry's unpacked size is capped at this before it is allocated. */
    const val MAX_ENTRY_BYTES = 64 * 1024 * 1024

    /** Past this many headers the archive is not taken for a comic. */
    private const val MAX_ENTRIES = 8_000

    /** The smallest and largest block a [RangeChannel] fetches at once. */
    private const val MIN_WINDOW = 8 * 1024
    private const val MAX_WINDOW = 128 * 1024

    /** The archive's signature and which version follow it, without extracting. */
    suspend fun formatOf(source: ByteRangeSource): RarFormat {
        val head = source.read(0, MARK.size + 2)
        // At least the marker plus one version byte are needed. The byte right after the marker
        // picks the format.
        if (head.size < MARK.size + 1) return RarFormat.NOT_RAR
        for (i in MARK.indices) if (head[i] != MARK[i]) return RarFormat.NOT_RAR
        return when (head[MARK.size]) {
            0.toByte() -> RarFormat.RAR4
            1.toByte() -> RarFormat.RAR5
            else -> RarFormat.NOT_RAR
        }
    }

    /**
     * The archive's cover. [choose] is handed the entry names and takes its
     * pick.
     */
    suspend fun cover(source: ByteRangeSource, choose: (List<String>) -> String?): RarRead {
        val total = source.length()
        // An unknown length is an I/O problem, not an empty file, so it throws.
        if (total < 0) throw IOException("the source would not say how long the archive is")
        if (total == 0L) return RarRead.Empty("the file is empty")
        // junrar knows nothing about coroutines, so it gets a RangeChannel:
        // seek-and-read, and a look-ahead buffer so a decoder's many small reads
        // touch the source rarely.
        val channel = RangeChannel(total) { at, length -> runBlocking { source.read(at, length) } }
        return try {
            Archive(SingleVolumeManager(channel, total), null, null).use { archive ->
                extractCover(archive, choose)
            }
        } catch (e: CancellationException) {
            // Rethrown before the general catch so that cancellation is never reported as an
            // unreadable archive.
            throw e
        } catch (e: LinkageError) {
            RarRead.NoRuntime("this platform has no RAR runtime (${describe(e)})")
        } catch (e: Throwable) {
            // Out-of-memory and I/O failures propagate. Only failures that stay inside the archive
            // become Empty.
            transientIn(e)?.let { throw it }
            RarRead.Empty("the RAR reader could not open it (${describe(e)})")
        }
    }

    private fun describe(t: Throwable): String {
        // The message is shown only when it is between 1 and 200 characters after trimming.
        t.message?.trim()?.takeIf { it.isNotEmpty() && it.length <= 200 }
            ?.let { return "${t.javaClass.simpleName}: $it" }
        return t.javaClass.simpleName
    }

    /**
     * Opens the archive. On success the returned session owns the archive and
     * must be closed by whoever holds it.
     */
    suspend fun open(source: ByteRangeSource): RarOpen {
        val total = source.length()
        if (total < 0) throw IOException("the source would not say how long the archive is")
        if (total == 0L) return RarOpen.Empty("the file is empty")
        val channel = RangeChannel(total) { at, length -> runBlocking { source.read(at, length) } }
        // Set while the archive is still ours to close.
        var archive: Archive? = null
        return try {
            val opened = Archive(SingleVolumeManager(channel, total), null, null)
            archive = opened
            val byName = headersByName(opened) ?: run {
                opened.close()
                return RarOpen.Empty("archive holds more entries than a comic ever has")
            }
            if (byName.isEmpty()) {
                opened.close()
                RarOpen.Empty("archive holds no entries")
            } else {
                // Ownership moves to the session here, so clearing this keeps the catch blocks
                // below from closing an archive the caller now holds.
                archive = null
                RarOpen.Opened(RarSession(opened, byName))
            }
        } catch (e: CancellationException) {
            runCatching { archive?.close() }
            throw e
        } catch (e: LinkageError) {
            runCatching { archive?.close() }
            RarOpen.NoRuntime("this platform has no RAR runtime (${describe(e)})")
        } catch (e: Throwable) {
            runCatching { archive?.close() }
            transientIn(e)?.let { throw it }
            RarOpen.Empty("the RAR reader could not open it (${describe(e)})")
        }
    }

    /** Names to headers, or null when past [MAX_ENTRIES]. */
    private fun headersByName(archive: Archive): Map<String, FileHeader>? {
        val entries = archive.fileHeaders
        if (entries.size > MAX_ENTRIES) return null
        val byName = LinkedHashMap<String, FileHeader>()
        for (entry in entries) {
            // Directories and encrypted entries are never offered as pages.
            if (entry.isDirectory || entry.isEncrypted) continue
            val name = normalize(entry.fileName ?: continue)
            // For duplicate names after normalizing, the first header is kept.
            if (name.isNotEmpty()) byName.putIfAbsent(name, entry)
        }
        return byName
    }

    private fun extractCover(archive: Archive, choose: (List<String>) -> String?): RarRead {
        if (archive.fileHeaders.isEmpty()) return RarRead.Empty("archive holds no entries")
        val byName = headersByName(archive)
            ?: return RarRead.Empty("archive holds more entries than a comic ever has")
        val coverName = choose(byName.keys.toList())
            ?: return RarRead.Empty("archive holds no page images")
        val header = byName[coverName]
            ?: return RarRead.Empty("archive holds no page images")
        // The size is checked before allocating. Once it is at most 64 MiB, toInt cannot overflow.
        if (header.fullUnpackSize <= 0 || header.fullUnpackSize > MAX_ENTRY_BYTES)
            return RarRead.Empty("cover entry \"$coverName\" is not a plausible page size")
        val out = ByteArrayOutputStream(header.fullUnpackSize.toInt())
        return try {
            archive.extractFile(header, out)
            val bytes = out.toByteArray()
            if (bytes.isEmpty()) RarRead.Empty("cover entry \"$coverName\" decoded to nothing")
            else RarRead.Entry(coverName, bytes)
        } catch (e: LinkageError) {
            // Rethrown so that cover() can report a missing runtime as NoRuntime rather than as a
            // bad entry.
            throw e
        } catch (e: Throwable) {
            transientIn(e)?.let { throw it }
            RarRead.Empty("cover entry \"$coverName\" could not be decoded (${describe(e)})")
        }
    }

    /**
     * The first out-of-memory or I/O failure (other than end of file) within
     * eight links of [t]'s cause chain, or null. Such failures are not the
     * archive's fault and are rethrown rather than reported.
     */
    private fun transientIn(t: Throwable): Throwable? {
        var cause: Throwable? = t
        // The walk is capped at eight links so a cyclic cause chain cannot loop forever.
        repeat(8) {
            val c = cause ?: return null
            if (c is OutOfMemoryError) return c
            if (c is IOException && c !is EOFException) return c
            cause = c.cause
        }
        return null
    }

    private fun normalize(name: String): String =
        name.replace('\\', '/').removePrefix("./").trim()

    /**
     * Reads archive bytes from a [ByteRangeSource], in blocks. The block grows
     * while reads run on sequentially, up to [MAX_WINDOW], and falls back to
     * [MIN_WINDOW] on a jump.
     */
    private class RangeChannel(
        private val total: Long,
        /** Blocking on purpose: junrar's archive API takes no coroutines. */
        private val fetch: (Long, Int) -> ByteArray,
    ) : SeekableReadOnlyByteChannel {
        private var position: Long = 0

        private var blockStart = -1L
        private var block = ByteArray(0)
        private var window = MIN_WINDOW

        override fun getPosition(): Long = position

        override fun setPosition(newPosition: Long) {
            position = newPosition
        }

        override fun read(): Int {
            val one = ByteArray(1)
            // The mask keeps a 0xFF byte as 255, so it is not mistaken for the -1 end-of-data
            // result.
            return if (read(one, 0, 1) <= 0) -1 else one[0].toInt() and 0xFF
        }

        override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
            if (length <= 0) return 0
            if (position < 0 || position >= total) return -1
            fill(position)
            val within = (position - blockStart).toInt()
            // The fetch may return fewer bytes than asked. A position past what arrived reads as
            // end of data.
            if (within !in 0 until block.size) return -1
            val n = min(length, block.size - within)
            block.copyInto(buffer, offset, within, within + n)
            position += n
            return n
        }

        override fun readFully(buffer: ByteArray, length: Int): Int {
            var done = 0
            while (done < length) {
                val n = read(buffer, done, length - done)
                // A short read becomes EOFException. transientIn skips that type, so a truncated
                // archive is reported as Empty, not rethrown.
                if (n <= 0) throw EOFException("wanted $length bytes at $position, got $done")
                done += n
            }
            return length
        }

        // Nothing is released here. The channel does not own the source it reads from.
        override fun close() = Unit

        private fun fill(at: Long) {
            // A position inside the current block is served without fetching again.
            if (blockStart >= 0 && at >= blockStart && at < blockStart + block.size) return
            // Each read that starts right where the last block ended doubles the window: 8, 16,
            // 32, 64, then 128 KiB. Any other position resets it to 8 KiB.
            window = if (blockStart >= 0 && at == blockStart + block.size) {
                min(window * 2, MAX_WINDOW)
            } else {
                MIN_WINDOW
            }
            // The fetch never runs past the end. With 1,000 bytes left, only 1,000 are requested.
            val want = min(window.toLong(), total - at)
            block = if (want <= 0L) ByteArray(0) else fetch(at, want.toInt())
            blockStart = at
        }
    }

    /** Hands junrar the one volume, then no more. */
    private class SingleVolumeManager(
        private val channel: SeekableReadOnlyByteChannel,
        private val length: Long,
    ) : VolumeManager {
        private var served = false

        override fun nextVolume(archive: Archive, last: Volume?): Volume? {
            // A second request returns null, so junrar sees a single volume and stops.
            if (served) return null
            served = true
            val ownChannel = channel
            val ownLength = length
            return object : Volume {
                override fun getChannel(): SeekableReadOnlyByteChannel = ownChannel
                override fun getLength(): Long = ownLength
                override fun getArchive(): Archive = archive
            }
        }
    }
}
