/*
 * Finds the ZIP end-of-central-directory record by scanning backwards through the archive's last
 * bytes. It follows that record, or its ZIP64 locator, to the central directory and turns each
 * central record into a ZipEntry. read then uses an entry's local header offset to find its data,
 * returning stored bytes as they are and inflating deflated ones. Every fetch goes through
 * ByteRangeSource, and the caps on entry count, directory bytes and entry bytes limit what is
 * fetched or allocated. All multi-byte fields are decoded by the little-endian helpers at the end.
 */
package com.calrolia.tv.comics

import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.zip.Inflater

/**
 * Reads a ZIP archive's central directory and its stored or deflated entries straight
 * off a [ByteRangeSource], fetching only the byte ranges it needs.
 */
object ZipArchive {
    // Signatures are compared against `readUInt32LE`'s Long result.
    private const val EOCD_SIGNATURE = 0x06054b50L
    private const val EOCD64_LOCATOR_SIGNATURE = 0x07064b50L
    private const val EOCD64_SIGNATURE = 0x06064b50L
    private const val CENTRAL_SIGNATURE = 0x02014b50L
    private const val LOCAL_SIGNATURE = 0x04034b50L

    private const val EOCD_MIN_SIZE = 22
    private const val EOCD64_LOCATOR_SIZE = 20
    /**
     * For a 1000-byte archive the tail is the whole file, since 1000 is below 22 + 65536 = 65558;
     * otherwise it is the last 65558 bytes, enough to hold a record followed by the longest
     * comment.
     */
    private const val TAIL_SCAN = EOCD_MIN_SIZE + 64 * 1024 // max ZIP comment
    private const val MAX_DIRECTORY_BYTES = 16 * 1024 * 1024
    private const val MAX_ENTRIES = 8_000
    /**
     * Public so callers can check an entry's sizes against the same limit that read and inflated
     * enforce.
     */
    const val MAX_ENTRY_BYTES = 64 * 1024 * 1024

    private const val STORED = 0
    private const val DEFLATED = 8

    /** Lists the archive's entries from its central directory, or null if it isn't one this reads. */
    suspend fun entries(source: ByteRangeSource): List<ZipEntry>? {
        val total = source.length()
        if (total < 0) throw IOException("the source would not say how long the archive is")
        if (total < EOCD_MIN_SIZE) return null
        // The tail starts at absolute offset total - tailLength, so an index into it is not an
        // archive offset.
        val tailLength = minOf(total, TAIL_SCAN.toLong()).toInt()
        val tail = source.readExactly(total - tailLength, tailLength)

        // Starts 22 bytes from the end, the last position where a complete minimal record fits.
        var search = tail.size - EOCD_MIN_SIZE
        while (search >= 0) {
            val eocd = tail.indexOfSignatureBefore(EOCD_SIGNATURE, search) ?: return null
            val parsed = runCatching { readDirectory(source, tail, eocd, total) }.getOrElse { throw it }
            if (parsed != null) return parsed
            // A candidate that fails to parse, such as signature bytes inside the comment, is
            // skipped by searching again from one byte before it.
            search = eocd - 1
        }
        return null
    }

    private suspend fun readDirectory(source: ByteRangeSource, tail: ByteArray, eocd: Int, total: Long): List<ZipEntry>? {
        // Malformed data yields null; cancellation, I/O and memory errors propagate.
        try {
            // In the ZIP record these offsets hold the total entry count, the directory size and
            // the directory's absolute offset.
            var entryCount = tail.readUInt16LE(eocd + 10).toInt()
            var directorySize = tail.readUInt32LE(eocd + 12)
            var directoryOffset = tail.readUInt32LE(eocd + 16)

            // An all-ones value in any field marks ZIP64, where the real values live in the ZIP64
            // record.
            if (entryCount == 0xFFFF || directorySize == 0xFFFFFFFFL || directoryOffset == 0xFFFFFFFFL) {
                // The ZIP64 locator sits immediately before the classic record, so it must also
                // lie inside the tail.
                val locator = eocd - EOCD64_LOCATOR_SIZE
                if (locator < 0 || tail.readUInt32LE(locator) != EOCD64_LOCATOR_SIGNATURE) return null
                // The locator's eight bytes at +8 give the ZIP64 record's absolute offset, and its
                // count, size and offset fields sit at +32, +40 and +48.
                val eocd64 = source.read(tail.readUInt64LE(locator + 8), 56)
                if (eocd64.size < 56 || eocd64.readUInt32LE(0) != EOCD64_SIGNATURE) return null
                entryCount = eocd64.readUInt64LE(32).toInt()
                directorySize = eocd64.readUInt64LE(40)
                directoryOffset = eocd64.readUInt64LE(48)
            }

            if (entryCount <= 0 || entryCount > MAX_ENTRIES) return null
            if (directorySize <= 0 || directorySize > MAX_DIRECTORY_BYTES) return null
            // The directory must end within the archive, so for total 1000 and size 200 the offset
            // can be at most 800.
            if (directoryOffset < 0 || directoryOffset + directorySize > total) return null

            val directory = source.readExactly(directoryOffset, directorySize.toInt())
            val result = ArrayList<ZipEntry>(entryCount)
            var offset = 0
            // 46 bytes is the fixed part of a central record, so the loop stops once fewer than
            // that remain or the declared count is reached.
            while (result.size < entryCount && offset + 46 <= directory.size) {
                if (directory.readUInt32LE(offset) != CENTRAL_SIGNATURE) break
                val compressionMethod = directory.readUInt16LE(offset + 10).toInt()
                var compressedSize = directory.readUInt32LE(offset + 20)
                var uncompressedSize = directory.readUInt32LE(offset + 24)
                val nameLength = directory.readUInt16LE(offset + 28).toInt()
                val extraLength = directory.readUInt16LE(offset + 30).toInt()
                val commentLength = directory.readUInt16LE(offset + 32).toInt()
                var localHeaderOffset = directory.readUInt32LE(offset + 42)

                val nameStart = offset + 46
                if (nameStart + nameLength > directory.size) break
                // The name is decoded as UTF-8 whatever the entry's flags say.
                val path = directory.decodeToString(nameStart, nameStart + nameLength)

                // The ZIP64 extra field is scanned only when a size or offset is all ones, and it
                // holds only those values, in this fixed order.
                if (uncompressedSize == 0xFFFFFFFFL || compressedSize == 0xFFFFFFFFL || localHeaderOffset == 0xFFFFFFFFL) {
                    var cursor = nameStart + nameLength
                    val extraEnd = cursor + extraLength
                    while (cursor + 4 <= extraEnd && cursor + 4 <= directory.size) {
                        val headerId = directory.readUInt16LE(cursor)
                        val dataSize = directory.readUInt16LE(cursor + 2).toInt()
                        if (headerId == 0x0001L) {
                            var value = cursor + 4
                            if (uncompressedSize == 0xFFFFFFFFL && value + 8 <= directory.size) {
                                uncompressedSize = directory.readUInt64LE(value); value += 8
                            }
                            if (compressedSize == 0xFFFFFFFFL && value + 8 <= directory.size) {
                                compressedSize = directory.readUInt64LE(value); value += 8
                            }
                            if (localHeaderOffset == 0xFFFFFFFFL && value + 8 <= directory.size) {
                                localHeaderOffset = directory.readUInt64LE(value)
                            }
                            break
                        }
                        // Other extra blocks are skipped by their four-byte header plus their
                        // declared data size.
                        cursor += 4 + dataSize
                    }
                }

                result.add(
                    ZipEntry(path, compressionMethod, compressedSize, uncompressedSize, localHeaderOffset)
                )
                // Name, extra field and comment lengths together give the next record's start.
                offset = nameStart + nameLength + extraLength + commentLength
            }
            // A directory that yields no entries counts as unreadable, so entries moves on to an
            // earlier candidate.
            return result.takeIf { it.isNotEmpty() }
        } catch (e: CancellationException) {
            throw e
        } catch (e: IOException) {
            throw e
        } catch (e: OutOfMemoryError) {
            throw e
        } catch (e: Throwable) {
            return null
        }
    }

    /**
     * Returns one entry's bytes, or null if it uses something this can't read, is too
     * large, or is corrupt. The source's I/O errors and cancellation are thrown.
     */
    suspend fun read(source: ByteRangeSource, entry: ZipEntry): ByteArray? {
        try {
            if (entry.compressionMethod != STORED && entry.compressionMethod != DEFLATED) return null
            if (entry.uncompressedSize > MAX_ENTRY_BYTES) return null
            // Checking the compressed size here keeps the later toInt in range.
            if (entry.compressedSize < 0 || entry.compressedSize > MAX_ENTRY_BYTES) return null

            val header = source.read(entry.localHeaderOffset, 30)
            if (header.size < 30 || header.readUInt32LE(0) != LOCAL_SIGNATURE) return null
            val nameLength = header.readUInt16LE(26).toInt()
            val extraLength = header.readUInt16LE(28).toInt()
            // The data offset uses the local header's own name and extra lengths, which may differ
            // from the central record's.
            val dataOffset = entry.localHeaderOffset + 30 + nameLength + extraLength
            val compressedSize = entry.compressedSize.toInt()
            // Empty entries return without reading their data.
            if (compressedSize == 0 && entry.uncompressedSize == 0L) return ByteArray(0)
            val compressed = source.readExactly(dataOffset, compressedSize)

            return when (entry.compressionMethod) {
                STORED -> compressed
                DEFLATED -> compressed.inflated(entry.uncompressedSize)
                else -> null
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: IOException) {
            throw e
        } catch (e: OutOfMemoryError) {
            throw e
        } catch (e: Throwable) {
            return null
        }
    }

    private fun ByteArray.inflated(expectedSize: Long): ByteArray? {
        // The nowrap flag makes the inflater accept raw deflate data without a zlib header, as ZIP
        // stores it.
        val inflater = Inflater(true)
        return try {
            inflater.setInput(this)
            // The declared size sizes the first buffer when it is between 1 and the cap; otherwise
            // 64 KiB is used and grown.
            val initial = if (expectedSize in 1..MAX_ENTRY_BYTES.toLong()) expectedSize.toInt() else 64 * 1024
            var output = ByteArray(initial)
            var outputLength = 0
            while (!inflater.finished()) {
                if (outputLength == output.size) {
                    if (output.size >= MAX_ENTRY_BYTES) return null // output past the entry size cap
                    // The buffer doubles up to the cap, so from 64 KiB it goes to 128 KiB, 256 KiB
                    // and so on, stopping at 64 MiB.
                    output = output.copyOf(minOf(MAX_ENTRY_BYTES, output.size * 2))
                }
                val produced = inflater.inflate(output, outputLength, output.size - outputLength)
                // Zero bytes produced before finishing means the input ran out or a dictionary is
                // needed, so the entry counts as corrupt.
                if (produced == 0) return null
                outputLength += produced
            }
            // A result of zero bytes is treated as unreadable, and a longer buffer is trimmed to
            // the bytes produced.
            if (outputLength == 0) null else output.copyOf(outputLength)
        } catch (error: OutOfMemoryError) {
            throw error
        } catch (e: Throwable) {
            null
        } finally {
            // end runs on every path, so the inflater's native memory is released even on an early
            // return.
            inflater.end()
        }
    }

    private fun ByteArray.indexOfSignatureBefore(signature: Long, from: Int): Int? {
        val b0 = (signature and 0xFF).toByte()
        val b1 = ((signature ushr 8) and 0xFF).toByte()
        val b2 = ((signature ushr 16) and 0xFF).toByte()
        val b3 = ((signature ushr 24) and 0xFF).toByte()
        // Clamping to size - 4 keeps all four compared bytes inside the array.
        var i = minOf(from, size - 4)
        while (i >= 0) {
            if (this[i] == b0 && this[i + 1] == b1 && this[i + 2] == b2 && this[i + 3] == b3) return i
            i--
        }
        return null
    }

    private fun ByteArray.readUInt16LE(offset: Int): Long =
        (this[offset].toLong() and 0xFF) or ((this[offset + 1].toLong() and 0xFF) shl 8)

    private fun ByteArray.readUInt32LE(offset: Int): Long =
        (this[offset].toLong() and 0xFF) or
            ((this[offset + 1].toLong() and 0xFF) shl 8) or
            ((this[offset + 2].toLong() and 0xFF) shl 16) or
            ((this[offset + 3].toLong() and 0xFF) shl 24)

    private fun ByteArray.readUInt64LE(offset: Int): Long {
        var value = 0L
        // Reads from the highest byte down, so bytes 01 00 00 00 00 00 00 00 yield 1.
        for (i in 7 downTo 0) value = (value shl 8) or (this[offset + i].toLong() and 0xFF)
        return value
    }
}
