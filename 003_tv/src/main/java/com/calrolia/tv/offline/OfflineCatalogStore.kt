package com.calrolia.tv.offline

import java.io.File
import java.io.FileOutputStream
import kotlinx.serialization.json.Json

/**
 * The on-device offline catalogue: the record of what is kept.
 *
 *  - **Durable write.** Written to a temp file, synced to disk (`fd.sync`), then swapped
 *    into place with `renameTo`.
 *  - **Read.** [load] returns `null` for a missing or unparseable catalogue, or for a
 *    [OfflineCatalog.version] other than 1. [read] tells those cases apart.
 *
 * Synchronous I/O: call off the main thread.
 */
class OfflineCatalogStore(private val file: File) {

    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    /** The temp sibling a write goes through — see [save] and [decode]. */
    private val tmp: File get() = File(file.parentFile, "${file.name}.tmp")

    /**
     * What the catalogue location actually holds. Distinguishes "there is no catalogue
     * yet" from "there is one, but it cannot be used".
     */
    sealed interface Read {
        /** A catalogue this build can read, either the catalogue itself or, with
         *  [fromTemp] set, the temp file of a write that did not complete. */
        data class Found(val catalog: OfflineCatalog, val fromTemp: Boolean = false) : Read

        /** Nothing recorded. */
        data object Absent : Read

        /**
         * There is a catalogue but it cannot be used: it does not decode, or it has a
         * version other than 1. [why] says which file and why.
         */
        data class Unreadable(val why: String) : Read
    }

    fun read(): Read {
        val live = decode(file)
        // A usable live catalogue always wins, even if a temp file is also present.
        if (live is Read.Found) return live

        // Fall back to the temp file left by a write that did not complete.
        return when (val recovered = decode(tmp)) {
            is Read.Found -> recovered.copy(fromTemp = true)
            // An unreadable file wins over an absent one.
            is Read.Absent -> when (live) {
                is Read.Absent -> Read.Absent
                else           -> live   // Unreadable
            }
            is Read.Unreadable -> live as? Read.Unreadable ?: recovered
        }
    }

    /** Convenience for callers that only need a usable catalogue. */
    fun load(): OfflineCatalog? = (read() as? Read.Found)?.catalog

    private fun decode(f: File): Read {
        if (!f.exists()) return Read.Absent
        return try {
            val parsed = json.decodeFromString(OfflineCatalog.serializer(), f.readText())
            if (parsed.version == 1) Read.Found(parsed)
            else Read.Unreadable("${f.name} is catalogue version ${parsed.version}; this build reads 1")
        } catch (e: Throwable) {
            // Catching Throwable means read errors, bad JSON and missing fields all become
            // Unreadable, never Absent.
            Read.Unreadable("${f.name} does not decode (${e::class.simpleName})")
        }
    }

    fun save(catalog: OfflineCatalog) {
        // Encoding happens before any file is touched, so a serialisation failure leaves both
        // files as they were.
        val bytes = json.encodeToString(OfflineCatalog.serializer(), catalog).encodeToByteArray()
        file.parentFile?.mkdirs()
        val temp = tmp
        // Durable swap: write the temp, sync it to disk, then rename it over the
        // catalogue. If `renameTo` refuses, try [AtomicReplace.move].
        writeSynced(temp, bytes)
        if (temp.renameTo(file)) return
        // An exception from move counts as a refusal and leads to the in-place overwrite.
        val moved = runCatching { AtomicReplace.move(temp, file) }.getOrDefault(false)
        if (moved) return
        // Both refused. Degrade to an in-place overwrite and clear the temp so it cannot
        // read as a torn write on the next launch.
        writeSynced(file, bytes)
        // The temp is deleted only after the overwrite is synced, so if the overwrite is
        // interrupted, the complete temp is still there for read() to fall back to.
        temp.delete()
    }

    /**
     * Quarantine an unreadable catalogue out of [read]'s way, returning where it went
     * (or `null` if it could not be moved). The file is renamed rather than deleted, so
     * its contents are kept.
     */
    fun quarantine(stampMs: Long): File? {
        val side = File(file.parentFile, "${file.name}.unreadable-$stampMs")
        val moved = file.exists() && runCatching { file.renameTo(side) }.getOrDefault(false)
        // The temp is parked alongside, so a leftover `.tmp` is not read back as a torn
        // write.
        runCatching {
            // The temp is parked even when the catalogue did not move, for example when it was
            // absent and null is returned.
            if (tmp.exists()) tmp.renameTo(File(file.parentFile, "${tmp.name}.unreadable-$stampMs"))
        }
        return if (moved) side else null
    }

    /** Delete the catalogue and any temp. */
    fun clear() {
        // Failures are swallowed, so either file may survive a clear.
        runCatching { if (file.exists()) file.delete() }
        runCatching { if (tmp.exists()) tmp.delete() }
    }

    private fun writeSynced(target: File, bytes: ByteArray) {
        FileOutputStream(target).use { out ->
            out.write(bytes)
            out.flush()
            // The sync happens before the rename, so the renamed file's bytes are already on disk.
            out.fd.sync()
        }
    }
}
