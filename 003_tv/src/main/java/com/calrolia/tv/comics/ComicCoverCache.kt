package com.calrolia.tv.comics

import java.io.File
import java.security.MessageDigest

/**
 * On-disk store for comic cover bytes and spread crops.
 *
 * Keyed by a hash of the entry signature, corruption-tolerant, everything wrapped
 * so a read or write failure degrades to "no cache" rather than crashing.
 *
 * Negative results are cached too ([markUnreadable]), so a comic already found
 * unreadable is not fetched and tried again.
 */
class ComicCoverCache(private val directory: File) {

    /** The on-disk file for [signature] - may not exist yet; use [cached] to check. */
    private fun coverFile(signature: String): File = File(directory, "${hash(signature)}.jpg")

    /** A sibling marker recording a definitive "this entry has no readable cover". */
    private fun failFile(signature: String): File = File(directory, "${hash(signature)}.unreadable")

    /** The cached cover file for [signature], or null when none is stored. */
    fun cached(signature: String): File? {
        val f = coverFile(signature)
        // A zero-length file counts as absent, so an empty leftover from an interrupted write is
        // never served as a cover.
        return if (f.isFile && f.length() > 0) f else null
    }

    /**
     * Has a cover, or a definitive absence, already been recorded for [signature]?
     */
    fun isResolved(signature: String): Boolean =
        cached(signature) != null || failFile(signature).isFile

    /** True when [signature] was previously marked as having no readable cover. */
    fun isKnownUnreadable(signature: String): Boolean = failFile(signature).isFile

    /**
     * Store already-extracted cover [bytes] for [signature].
     *
     * Returns the cached file, or null when [bytes] were empty or storage failed.
     */
    fun store(signature: String, bytes: ByteArray): File? {
        return try {
            // Empty bytes write nothing, so the signature stays unresolved unless markUnreadable
            // is also called.
            if (bytes.isEmpty()) return null
            directory.mkdirs()
            val out = coverFile(signature)
            // Bytes go to a .tmp sibling first, so a write that fails partway leaves cached()
            // reading nothing rather than a half-written cover.
            val temp = File(directory, "${hash(signature)}.jpg.tmp")
            temp.writeBytes(bytes)
            // File.renameTo onto an existing target fails on some platforms, so the old cover is
            // removed first.
            if (out.exists()) out.delete()
            if (!temp.renameTo(out)) {
                // No atomic rename available - fall back to copy-then-delete.
                temp.copyTo(out, overwrite = true)
                temp.delete()
            }
            out.takeIf { it.isFile }
        } catch (_: Throwable) {
            null
        }
    }

    /** The stored spread crop for [signature], or null when none is stored. */
    fun crop(signature: String): SpreadCrop? {
        return try {
            val f = File(directory, "${hash(signature)}.crop")
            if (!f.isFile) return null
            // The expected text is "start,end" as storeCrop writes it, e.g. "0.5,1.0" gives
            // SpreadCrop(0.5, 1.0); an unparsable number throws and comes out null.
            val parts = f.readText().trim().split(',')
            if (parts.size != 2) return null
            SpreadCrop(parts[0].toFloat(), parts[1].toFloat())
        } catch (_: Throwable) {
            null
        }
    }

    fun storeCrop(signature: String, crop: SpreadCrop?) {
        try {
            val f = File(directory, "${hash(signature)}.crop")
            // A null crop deletes the file so an earlier crop for this signature is not returned
            // later.
            if (crop == null) f.delete()
            else f.writeText("${crop.startFraction},${crop.endFraction}")
        } catch (_: Throwable) {
            // A missing crop just means no crop - never fatal.
        }
    }

    /**
     * Record that [signature] definitively has no readable cover, so future browses
     * skip re-fetching it. Empty entry only - there is nothing worth keeping here.
     */
    fun markUnreadable(signature: String) {
        try {
            directory.mkdirs()
            // Only the marker's existence is checked, never its length, so an empty file is
            // enough.
            failFile(signature).writeBytes(ByteArray(0))
        } catch (_: Throwable) {
            // Losing the marker costs a re-fetch later; never fail the caller.
        }
    }

    fun clear() {
        try {
            // Removes every cover, .tmp, .crop and marker file alike; listFiles() is null when the
            // directory does not exist, and then nothing happens.
            directory.listFiles()?.forEach { it.delete() }
        } catch (_: Throwable) {
            // Best-effort; a failed clear leaves stale but harmless files.
        }
    }

    /** Filesystem-safe, collision-resistant name for [signature]. */
    private fun hash(signature: String): String {
        val digest = MessageDigest.getInstance("SHA-1")
            .digest(signature.toByteArray(Charsets.UTF_8))
        // Each of SHA-1's 20 bytes becomes two lowercase hex digits, giving a 40-character name; a
        // negative byte such as -1 formats as "ff".
        return digest.joinToString("") { "%02x".format(it) }
    }
}
