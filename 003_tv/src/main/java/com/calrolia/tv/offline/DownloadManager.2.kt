package com.calrolia.tv.offline

import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The default reserveBytes of 2,147,483,648 is 2 GiB.
 */
class DownloadManager(
    private val root: File,
    private val source: DownloadSource,
    private val transport: DownloadTransport,
    private val identity: suspend () -> OfflineIdentity,
    private val isEntitled: suspend () -> Boolean,
    private val settings: suspend () -> DownloadSettings = { DownloadSettings() },
    // Injected so the storage guards and the clock can be replaced.
    internal val freeSpaceBytes: () -> Long = { root.usableSpace },
    private val reserveBytes: Long = 2_147_483_648L,
    private val networkAllows: suspend () -> Boolean = { true },
    internal val clock: () -> Long = { System.currentTimeMillis() },
    // Every line this manager writes goes through here.
    private val log: (String) -> Unit = { },
    // Commits the assembled partial into the final media file.
    private val renamePart: (File, File) -> Boolean = { part, target -> part.renameTo(target) },
    // The copy used when the rename cannot commit the partial.
    private val copyPart: (File, File) -> Unit = { part, target -> part.copyTo(target) },
) {
    // Every read of the catalog takes this lock, so readers never see it while another call is
    // changing it.
    private val mutex = Mutex()
    private val store = OfflineCatalogStore(File(root, CATALOG_FILE))
    private val mediaDir = File(root, MEDIA_DIR)
    private var loaded: OfflineCatalog? = null
    // Set when the manager stands down.
    @Volatile internal var standDown = false
    // Replaced wholesale rather than edited, so a concurrent read sees one coherent snapshot.
    @Volatile private var batchProtect: Set<String> = emptySet()
    @Volatile internal var identityEpoch: Long = 0L
    // Starts as an empty catalog, so collectors get a value before anything is read from disk.
    private val _state = MutableStateFlow(OfflineCatalog())
    val state: StateFlow<OfflineCatalog> = _state.asStateFlow()

    /** The root folder of the downloads. */
    val folder: File get() = root

    suspend fun catalog(): OfflineCatalog = mutex.withLock { current() }

    /**
     * The completed file on disk for [itemId], or null unless its record is COMPLETE and
     * the file is present and non-empty.
     */
    suspend fun completedFile(itemId: String): File? = mutex.withLock {
        val record = current().items[itemId] ?: return@withLock null
        // Only COMPLETE records count, even when a partial file already sits at the same path.
        if (record.state != DownloadState.COMPLETE) return@withLock null
        val file = File(mediaDir, record.fileName())
        // A zero-length file counts as missing, so an empty or truncated leftover is never handed
        // out as playable.
        file.takeIf { it.isFile && it.length() > 0 }
    }

    /** The record for [itemId], or null when there is none. */
    suspend fun entry(itemId: String): OfflineDownload? = mutex.withLock { current().items[itemId] }

    companion object {
        /**
         * These names resolve under root.
         */
        const val CATALOG_FILE = "downloads.json"
        const val MEDIA_DIR = "media"
        const val PARKED_DIR = "parked"
        /**
         * 5000 ms, i.e. five seconds.
         */
        const val PROGRESS_PERSIST_MS = 5000L
        const val WIFI_ONLY = "Downloads are set to Wi-Fi only. They will continue when this device is back on Wi-Fi."
        const val PROFILE_CHANGED = "This download belongs to another profile on this device. It is kept, and it continues when that profile is back."
        const val RECOVERED_NAME = "Recovered download"
    }
}
