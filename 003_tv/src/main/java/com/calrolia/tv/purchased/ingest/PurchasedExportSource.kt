/*
 * Finds a Google Play purchase list and the Amazon `Digital Content Orders.csv` in a folder, a zip
 * archive or a single file, and reads each one into memory as text. `scan` picks a scanner by the
 * kind of path it is given. Each scanner takes the first name in `GoogleTakeoutIngest.PREFERENCE`
 * that yields a readable list and then looks for the Amazon file. Each result is tagged with a
 * date label from `harvestLabel`. Problems are collected as user-facing notes, and `finish` adds a
 * hint only when nothing was found and nothing was noted. `googleFile` resolves one Google list by
 * its exact name.
 */
package com.calrolia.tv.purchased.ingest

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipFile

object PurchasedExportSource {

    /**
     * Indexed by month minus one in `harvestLabel`, so the label is in English whatever the device
     * locale.
     */
    private val MONTHS = arrayOf(
        "January", "February", "March", "April", "May", "June",
        "July", "August", "September", "October", "November", "December",
    )

    /** Largest file or archive entry that is still read as a purchase list (64 MiB). */
    const val MAX_ENTRY_BYTES = 67_108_864L

    /** The folder Takeout keeps the purchases under, inside the archive. */
    const val PLAY_STORE_DIR = "Google Play Store"

    /**
     * All three scanners match this name case-insensitively, while Google names must match exactly
     * except in `scanSingleFile`.
     */
    const val AMAZON_FILE = "Digital Content Orders.csv"

    /**
     * `store` is "youtube" for Google lists and "amazon" for the Amazon one. `label` says where
     * the text came from, and `fileName` is the expected name rather than the spelling on disk.
     */
    data class Found(
        val store: String,
        val label: String,
        val fileName: String,
        /** When the export was taken, written like "15 June 2023". */
        val harvestedOn: String,
        val text: String,
    )

    /**
     * A scan can be empty and still carry notes that explain why.
     */
    data class Scan(
        val google: Found?,
        val amazon: Found?,
        val notes: List<String>,
    ) {
        val isEmpty get() = google == null && amazon == null
    }

    /**
     * Find both lists in the chosen thing: anywhere under a folder, inside a zip, or in a
     * single file that carries one of the expected names.
     */
    fun scan(path: File): Scan {
        val notes = mutableListOf<String>()
        if (!path.exists()) {
            return Scan(null, null, listOf("There is nothing at ${path.name} any more."))
        }
        // A zip is recognised by its extension alone, so a misnamed file ends in the "could not be
        // opened" note from `scanZip`.
        return when {
            path.isDirectory -> scanFolder(path, notes)
            path.name.endsWith(".zip", ignoreCase = true) -> scanZip(path, notes)
            else -> scanSingleFile(path, notes)
        }
    }

    /**
     * Resolve the Google list with the given name from a folder, a zip or a single file,
     * or null. A file inside `Google Play Store` is preferred over one elsewhere.
     */
    fun googleFile(path: File, fileName: String): Found? {
        if (!path.exists()) return null
        val notes = mutableListOf<String>()

        if (path.isDirectory) {
            // Walks up to six levels twice. `contains` tests the whole path, so the chosen folder
            // itself being named `Google Play Store` also counts as inside.
            val named = path.walkTopDown().maxDepth(6)
                .firstOrNull { it.isFile && it.name == fileName && it.path.contains(PLAY_STORE_DIR) }
                ?: path.walkTopDown().maxDepth(6)
                    .firstOrNull { it.isFile && it.name == fileName }
            return named?.let { read(it, "youtube", fileName, notes) }
        }

        // Not a zip: only the file itself, and only under the exact name.
        if (!path.name.endsWith(".zip", ignoreCase = true)) {
            return if (path.name == fileName) read(path, "youtube", fileName, notes) else null
        }
        // Any failure while opening or reading gives null. Notes gathered in this method are never
        // returned.
        return runCatching {
            // Sorting on the boolean puts entries under `Google Play Store` first and keeps
            // archive order otherwise. An entry of unknown size (-1) or over the cap is skipped in
            // favour of the next one. `return null` leaves `googleFile` directly.
            ZipFile(path).use { zip ->
                val entry = zip.entries().asSequence()
                    .filter { !it.isDirectory && leafOf(it.name) == fileName }
                    .sortedByDescending { PLAY_STORE_DIR in it.name }
                    .firstOrNull { it.size in 0..MAX_ENTRY_BYTES }
                    ?: return null
                Found(
                    store = "youtube",
                    label = "${leafOf(entry.name)} in ${path.name}",
                    fileName = fileName,
                    harvestedOn = harvestLabel(path),
                    text = zip.getInputStream(entry).use { it.readBytes() }.decodeToString(),
                )
            }
        }.getOrNull()
    }

    /**
     * An exception anywhere inside, including while reading an entry, discards whatever was found
     * and keeps only the notes added before it.
     */
    private fun scanZip(zip: File, notes: MutableList<String>): Scan = runCatching {
        ZipFile(zip).use { archive ->
            val entries = archive.entries().asSequence().filter { !it.isDirectory }.toList()

            var google: Found? = null
            // Names are tried in preference order, and the loop stops at the first one that
            // produces a list.
            for (name in GoogleTakeoutIngest.PREFERENCE) {
                // Inside `Google Play Store` wins over any other file with the right name.
                val candidate = entries.firstOrNull {
                    leafOf(it.name) == name && PLAY_STORE_DIR in it.name
                }
                    ?: entries.firstOrNull { leafOf(it.name) == name }
                    ?: continue
                // An unknown size (-1) falls outside the range and is reported as too big. The
                // next preferred name is then tried, not another entry with the same name.
                if (candidate.size !in 0..MAX_ENTRY_BYTES) {
                    notes += "${leafOf(candidate.name)} in ${zip.name} is too big to be a purchase list."
                    continue
                }
                google = Found(
                    store = "youtube",
                    label = "${leafOf(candidate.name)} in ${zip.name}",
                    fileName = name,
                    harvestedOn = harvestLabel(zip),
                    text = archive.getInputStream(candidate).use { it.readBytes() }
                        .decodeToString(),
                )
                break
            }

            val amazonEntry = entries.firstOrNull { leafOf(it.name).equals(AMAZON_FILE, true) }
            // An Amazon entry that is too big or of unknown size is dropped without a note.
            val amazon = amazonEntry
                ?.takeIf { it.size in 0..MAX_ENTRY_BYTES }
                ?.let { e ->
                    Found(
                        store = "amazon",
                        label = "${leafOf(e.name)} in ${zip.name}",
                        fileName = AMAZON_FILE,
                        harvestedOn = harvestLabel(zip),
                        text = archive.getInputStream(e).use { it.readBytes() }.decodeToString(),
                    )
                }

            finish(google, amazon, notes)
        }
    }.getOrElse {
        Scan(null, null, notes + "${zip.name} could not be opened as a zip file.")
    }

    private fun scanFolder(dir: File, notes: MutableList<String>): Scan {
        // The file list is built once, so both the Google and Amazon lookups share one walk.
        val files = dir.walkTopDown().maxDepth(6).filter { it.isFile }.toList()

        var google: Found? = null
        for (name in GoogleTakeoutIngest.PREFERENCE) {
            val candidate = files.firstOrNull { it.name == name && PLAY_STORE_DIR in it.path }
                ?: files.firstOrNull { it.name == name }
                ?: continue
            // A failed read has already added a note, and the next preferred name is tried.
            val found = read(candidate, "youtube", name, notes) ?: continue
            google = found
            break
        }

        val amazonFile = files.firstOrNull { it.name.equals(AMAZON_FILE, true) }
        val amazon = amazonFile?.let { read(it, "amazon", AMAZON_FILE, notes) }

        return finish(google, amazon, notes)
    }

    private fun scanSingleFile(file: File, notes: MutableList<String>): Scan {
        // The stored `fileName` uses the spelling from `PREFERENCE`, not the file's own casing.
        val google = GoogleTakeoutIngest.PREFERENCE
            .firstOrNull { it.equals(file.name, true) }
            ?.let { name -> read(file, "youtube", name, notes) }
        val amazon = if (file.name.equals(AMAZON_FILE, true)) {
            read(file, "amazon", AMAZON_FILE, notes)
        } else null
        return finish(google, amazon, notes)
    }

    private fun read(
        file: File,
        store: String,
        fileName: String,
        notes: MutableList<String>,
    ): Found? {
        // The size is checked before reading. `length()` is 0 for a file that cannot be measured,
        // which lets the read itself report the failure.
        if (file.length() > MAX_ENTRY_BYTES) {
            notes += "${file.name} is too big to be a purchase list."
            return null
        }
        // `readText` decodes as UTF-8.
        val bytes = runCatching { file.readText() }
            .getOrElse {
                notes += "${file.name} could not be read."
                return null
            }
        return Found(
            store = store,
            label = file.name,
            fileName = fileName,
            harvestedOn = harvestLabel(file),
            text = bytes,
        )
    }

    /** The leaf of an entry inside an archive: whatever follows the last separator. */
    private fun leafOf(entryName: String): String =
        entryName.substringAfterLast('/').substringAfterLast('\\')

    /**
     * The date on the export, written like "15 June 2023".
     *
     * Taken from a `yyyy-MM-dd` or `yyyyMMdd` stamp in the file name when there is a valid
     * one, otherwise from the file's last-modified time.
     */
    fun harvestLabel(file: File): String {
        // The dashes are optional, so "takeout-20230615T1200" gives 2023, 06 and 15 and the label
        // "15 June 2023". Only the first match is used.
        val stamp = Regex("(20\\d\\d)-?(\\d\\d)-?(\\d\\d)").find(file.name)
        val t = stamp?.groupValues
            ?.takeIf { it[2].toInt() in 1..12 && it[3].toInt() in 1..31 }
        val y: Int
        val m: Int
        val d: Int
        if (t != null) {
            y = t[1].toInt(); m = t[2].toInt(); d = t[3].toInt()
        } else {
            // `Locale.US` gives Gregorian fields and ASCII digits, so the split parts parse as
            // numbers. The date is taken in the default time zone.
            val otherCalendars = SimpleDateFormat("yyyy MM dd", Locale.US)
            val parts = otherCalendars.format(Date(file.lastModified())).split(" ")
            y = parts[0].toInt(); m = parts[1].toInt(); d = parts[2].toInt()
        }
        return "$d ${MONTHS[m - 1]} $y"
    }

    private fun finish(google: Found?, amazon: Found?, notes: MutableList<String>): Scan {
        // The generic hint appears only when no other note already explains the empty result.
        if (google == null && amazon == null && notes.isEmpty()) {
            notes += "That does not look like a Google Takeout or an Amazon orders export. " +
                "Look for `${GoogleTakeoutIngest.PREFERENCE.first()}` (inside `$PLAY_STORE_DIR`) " +
                "or `$AMAZON_FILE`."
        }
        return Scan(google, amazon, notes.toList())
    }
}
