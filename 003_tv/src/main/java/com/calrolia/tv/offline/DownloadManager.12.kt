package com.calrolia.tv.offline

import androidx.compose.runtime.internal.StabilityInferred
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

@StabilityInferred(parameters = 0)
class DownloadManager(
    private val source: DownloadSource,
    internal val freeSpaceBytes: () -> Long,
    private val reserveBytes: Long,
    internal val clock: () -> Long,
    private val log: (String) -> Unit,
    private val store: OfflineCatalogStore,
    private val mediaDir: File,
) {

    /** The live list. */
    private val _state = MutableStateFlow(OfflineCatalog.empty("", ""))
    val state: StateFlow<OfflineCatalog> = _state

    private var loaded: OfflineCatalog? = null

    companion object

    /**
     * The downloads list could not be read. The unreadable file is quarantined, and the
     * files found on disk are grouped by item and kept as a parked list without an
     * identity rather than deleted.
     */
    private fun recoverUnreadable(
        read: OfflineCatalogStore.Read.Unreadable,
        id: OfflineIdentity,
    ): OfflineCatalog {
        // The file is quarantined before the folder is scanned; a null result leaves the file's
        // name out of the log.
        val kept = store.quarantine(clock())
        log(
            "the downloads list could not be read (${read.why}); " +
                "every copy is kept and nothing is deleted" +
                (kept?.let { " - the unreadable list is kept as ${it.name}" } ?: ""),
        )

        mediaDir.mkdirs()
        val strays = mediaDir.listFiles()?.filter { it.isFile }.orEmpty()
        if (strays.isEmpty()) return OfflineCatalog.empty(id.serverId, id.userId)

        val rows = LinkedHashMap<String, OfflineDownload>()
        // The item id is the name up to the first dot, so "abc.mkv", "abc.part" and "abc.2.srt"
        // all group under "abc".
        strays.groupBy { it.name.substringBefore('.') }.forEach { (itemId, files) ->
            // The largest file that is neither a partial download nor a sidecar is the film.
            val film = files
                .filter { !it.name.endsWith(".part") && !isSidecarName(it.name) }
                .maxByOrNull { it.length() }
            val part = files.firstOrNull { it.name == "$itemId.part" }
            rows[itemId] = OfflineDownload(
                itemId = itemId,
                name = "Recovered download",
                extension = film?.name?.substringAfter('.') ?: "mkv",
                state = if (film != null) DownloadState.COMPLETE else DownloadState.PAUSED,
                bytesOnDisk = film?.length() ?: part?.length() ?: 0L,
                subtitles = files
                    .filter { it != film && it != part }
                    .map { file ->
                        OfflineSubtitle(
                            index = file.name.substringAfter('.')
                                .substringBefore('.')
                                .toIntOrNull() ?: 0,
                            fileName = file.name,
                            title = "Recovered download",
                        )
                    },
            )
        }
        val stranded = ParkedDownloads(serverId = null, userId = null, items = rows)
        return OfflineCatalog.empty(id.serverId, id.userId).copy(parked = listOf(stranded))
    }

    /** A sidecar is named `<item>.<number>.<extension>`. */
    private fun isSidecarName(name: String): Boolean {
        val parts = name.split('.')
        // "abc.2.srt" is a sidecar; "abc.mkv", "abc.x.srt" and "abc.2.en.srt" are not.
        return parts.size == 3 && parts[1].toIntOrNull() != null
    }

    /**
     * Parks the stored catalogue's downloads, together with their files, if it has any
     * items or pending reports, and brings back the incoming identity's downloads if they
     * were parked. With nothing parked for the incoming identity, the result is an empty
     * catalogue that keeps the parked lists.
     */
    private fun switchIdentity(stored: OfflineCatalog, id: OfflineIdentity): OfflineCatalog {
        val parked = stored.parked.toMutableList()

        if (stored.items.isNotEmpty() || stored.pendingReports.isNotEmpty()) {
            val leaving = ParkedDownloads(
                serverId = stored.serverId,
                userId = stored.userId,
                items = stored.items,
                pendingReports = stored.pendingReports,
            )
            // Any older parked list for the same identity is replaced, so each identity has at
            // most one parked list.
            parked.removeAll { it.isFor(leaving.serverId, leaving.userId) }
            parked += leaving
            moveOwnedFiles(leaving.ownedFiles(), mediaDir, parkedDir(leaving.serverId, leaving.userId))
            log(
                "the downloads for the previous server are kept and hidden - " +
                    "${leaving.completedCount()} film(s), and they come back if you sign back into it",
            )
        }

        val returning = parked.firstOrNull { it.isFor(id.serverId, id.userId) }
            ?: return OfflineCatalog.empty(id.serverId, id.userId).copy(parked = parked)

        parked.remove(returning)
        moveOwnedFiles(returning.ownedFiles(), parkedDir(returning.serverId, returning.userId), mediaDir)
        log("welcome back - ${returning.completedCount()} download(s) for this server are here again")

        // The returning list is restored as found.
        return OfflineCatalog(
            serverId = id.serverId,
            userId = id.userId,
            items = returning.items,
            pendingReports = returning.pendingReports,
            parked = parked,
        )
    }

    /**
     * Moves the named files from one folder to another.
     *
     * A name that is already there is never overwritten.
     */
    private fun moveOwnedFiles(names: List<String>, from: File, to: File) {
        if (names.isEmpty()) return
        to.mkdirs()
        names.forEach { name ->
            val source = File(from, name)
            if (!source.isFile) return@forEach
            val target = File(to, name)
            // An existing target is never overwritten, so the source file stays where it is and no
            // error is logged.
            if (target.exists()) return@forEach
            // A SecurityException and a false result from renameTo are both treated as a failed
            // move.
            val moved = runCatching { source.renameTo(target) }.getOrDefault(false)
            if (!moved) log("could not move $name aside; it is kept where it is")
        }
    }

    /** Characters other than letters, digits, '-' and '_' become '-' in the folder name. */
    private fun parkedDir(serverId: String?, userId: String?): File {
        // For example, server "a.b" with no user gives the folder "a-b__unknown".
        val key = "${serverId ?: "unknown"}__${userId ?: "unknown"}".map { c ->
            if (c.isLetterOrDigit() || c == '-' || c == '_') c else '-'
        }.joinToString("")
        return File(File(mediaDir, "parked"), key)
    }

    /**
     * The file size on disk is the truth for each download; the recorded number is not
     * believed. Files that belong to no download, active or parked, are removed.
     */
    private fun reconcile(catalog: OfflineCatalog): OfflineCatalog {
        mediaDir.mkdirs()
        val items = catalog.items.mapValues { (_, item) ->
            val file = File(mediaDir, item.fileName())
            when {
                item.state == DownloadState.COMPLETE && file.isFile && file.length() > 0L ->
                    item.copy(bytesOnDisk = file.length())

                // A completed download whose file is missing or empty goes back to the queue from
                // zero, and its total size is forgotten.
                item.state == DownloadState.COMPLETE -> item.copy(
                    state = DownloadState.QUEUED,
                    bytesOnDisk = 0,
                    totalBytes = null,
                )

                // A download that was running is queued again and resumes from the length of its
                // part file.
                item.state == DownloadState.RUNNING ->
                    item.copy(state = DownloadState.QUEUED, bytesOnDisk = partLength(item))

                else -> item.copy(bytesOnDisk = partLength(item))
            }
        }

        // Parked files are kept too, but only top-level files are checked, so the "parked" folder
        // itself is never removed.
        val keep = items.values.flatMapTo(HashSet()) { it.ownedFiles() } +
            catalog.parked.flatMapTo(HashSet()) { it.ownedFiles() }
        mediaDir.listFiles()?.forEach { file ->
            if (file.isFile && file.name !in keep) {
                runCatching { file.delete() }
                log("removed an orphaned download file (${file.name})")
            }
        }
        return catalog.copy(items = items)
    }

    private fun partLength(item: OfflineDownload) =
        File(mediaDir, item.partName()).takeIf(File::isFile)?.length() ?: 0L

    private fun persist(catalog: OfflineCatalog) {
        // Memory and the flow are updated before saving, so they hold the new catalogue even if
        // the save fails.
        loaded = catalog
        _state.value = catalog
        store.save(catalog)
    }

    private fun account(catalog: OfflineCatalog, config: DownloadSettings) = DownloadStorage.StorageAccount(
        usedBytes = catalog.completedBytes(),
        pendingBytes = catalog.items.values
            .filter { it.state != DownloadState.COMPLETE }
            .sumOf { it.bytesOnDisk },
        freeBytes = freeSpaceBytes(),
        budgetBytes = config.budgetBytes,
        reserveBytes = reserveBytes,
    )
}
