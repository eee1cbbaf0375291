// A stand-in for a Jellyfin server, for development and tests (not a Jellyfin implementation).
// This file holds server administration: Jellyfin's virtual folders (create, remove) and the maker's
// `/calrolia/*` admin doors (library rename, roots add, server settings, setup folders, scan, backups,
// status, memory, pending Quick Connect codes), all worked from the media folder and in-memory state.
package com.calrolia.stubs.jellyfin

import java.io.File
import java.lang.management.ManagementFactory
import java.nio.file.Files
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.time.ZoneOffset
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/** One library as the server's configuration holds it: a name, a type and its folders. */
internal class LibraryFolder(val id: String, var name: String, var collectionType: String?, val locations: MutableList<File>)

/** A refusal in the maker's shape: the status and the one word the client turns into a sentence. */
internal class AdminRefusal(val status: Int, val outcome: String) : Exception(outcome)

/** The server's administration state. Callers hold the stand-in's state lock, except where a method says otherwise. */
internal class StandInAdmin(private val mediaDir: File, var serverName: String, private val discoveryBound: () -> Int?) {
    /** The configured libraries; null until the first change, while the libraries are the media folder's top-level folders. */
    var folders: MutableList<LibraryFolder>? = null
        private set

    var discoveryConfigured: Boolean = true
        private set

    var backupEnabled = true
        private set
    var backupWindow = "01:00-06:00"
        private set
    var keepLast = 7
        private set
    private var lastSuccess: Instant? = null
    private var lastAttempt: Instant? = null
    private var lastBackupError: String? = null
    private val backupDir: File = Files.createTempDirectory("jellyfin-stand-in-backups").toFile().apply { deleteOnExit() }

    @Volatile var scanRunning = false
        private set
    @Volatile var itemsSeen: Int? = null
        private set
    @Volatile var lastScanError: String? = null
        private set

    /** A copy of the configured libraries for one scan, or null while there are none. */
    fun snapshot(): List<LibraryFolder>? = folders?.map { LibraryFolder(it.id, it.name, it.collectionType, it.locations.toMutableList()) }

    /** The folders, taken over from the current scan the first time a change needs them. */
    private fun folders(library: MediaLibrary): MutableList<LibraryFolder> = folders
        ?: library.libraries.map { LibraryFolder(it.id, it.name, it.collectionType, mutableListOf(it.path)) }.toMutableList().also { folders = it }

    private fun folder(library: MediaLibrary, id: String): LibraryFolder =
        folders(library).firstOrNull { normId(it.id) == normId(id) } ?: throw AdminRefusal(404, "no-such-library")

    fun libraryDto(f: LibraryFolder) = buildJsonObject {
        put("id", f.id)
        put("name", f.name)
        put("kind", f.collectionType ?: "mixed")
        putJsonArray("roots") { f.locations.forEach { add(it.absolutePath) } }
    }

    // ---- libraries ----

    fun rename(library: MediaLibrary, id: String?, name: String?): JsonObject {
        val target = name?.trim().orEmpty()
        if (target.isEmpty()) throw AdminRefusal(400, "blank-name")
        val f = folder(library, id ?: throw AdminRefusal(400, "invalid"))
        if (f.name == target) return buildJsonObject { put("outcome", "unchanged"); put("library", libraryDto(f)) }
        if (folders(library).any { it !== f && it.name.equals(target, ignoreCase = true) }) throw AdminRefusal(409, "duplicate-name")
        f.name = target
        return buildJsonObject { put("outcome", "renamed"); put("library", libraryDto(f)) }
    }

    /** Adds [root] to a library; [count] tells how many media files the folder brings along. */
    fun addRoot(library: MediaLibrary, id: String?, root: String?, count: (File) -> Int): JsonObject {
        val f = folder(library, id ?: throw AdminRefusal(400, "invalid"))
        val dir = File(root ?: throw AdminRefusal(400, "invalid"))
        if (!dir.isAbsolute) throw AdminRefusal(400, "root-not-absolute")
        if (!dir.isDirectory) throw AdminRefusal(404, "no-such-folder")
        if (f.locations.any { it.canonicalFile == dir.canonicalFile }) throw AdminRefusal(409, "root-already-present")
        f.locations += dir
        return buildJsonObject {
            put("outcome", "added")
            put("itemsCarried", count(dir))
            put("library", libraryDto(f))
        }
    }

    fun create(library: MediaLibrary, name: String?, collectionType: String?, paths: List<String>) {
        val target = name?.trim().orEmpty()
        if (target.isEmpty()) throw AdminRefusal(400, "blank-name")
        val dirs = paths.map(::File)
        if (dirs.isEmpty() || dirs.any { !it.isDirectory }) throw AdminRefusal(404, "no-such-folder")
        val all = folders(library)
        if (all.any { it.name.equals(target, ignoreCase = true) }) throw AdminRefusal(409, "duplicate-name")
        val type = collectionType?.lowercase()?.takeIf { it.isNotEmpty() && it != "mixed" }
        if (all.any { it.collectionType == type && it.locations.map(File::getCanonicalFile).toSet() == dirs.map(File::getCanonicalFile).toSet() }) {
            throw AdminRefusal(409, "would-collide")
        }
        all += LibraryFolder(hashId("virtual-folder/$target/" + dirs.joinToString("|") { it.absolutePath }), target, type, dirs.toMutableList())
    }

    fun remove(library: MediaLibrary, name: String?) {
        val all = folders(library)
        if (!all.removeIf { it.name == name }) throw AdminRefusal(404, "no-such-library")
    }

    /** The library whose folders hold [dir], if any. */
    fun libraryHolding(library: MediaLibrary, dir: File): String? =
        (folders ?: library.libraries.map { LibraryFolder(it.id, it.name, it.collectionType, mutableListOf(it.path)) })
            .firstOrNull { f -> f.locations.any { it.canonicalFile == dir.canonicalFile } }?.name

    /** `/calrolia/setup/folders`: the media folder's top-level folders, what they hold, and which library covers each. */
    fun setupFolders(library: MediaLibrary) = buildJsonObject {
        put("status", "ok")
        putJsonArray("mounts") {
            add(
                buildJsonObject {
                    put("mount", mediaDir.absolutePath)
                    put("exists", mediaDir.isDirectory)
                    putJsonArray("folders") {
                        mediaDir.listFiles().orEmpty().filter { it.isDirectory && !it.name.startsWith(".") }.sortedBy { it.name.lowercase() }.forEach { dir ->
                            val files = dir.walkTopDown().filter { it.isFile && !it.name.startsWith(".") }.take(SAMPLE + 1).toList()
                            fun count(exts: Set<String>) = files.take(SAMPLE).count { it.extension.lowercase() in exts }
                            val art = files.take(SAMPLE).count { it.extension.lowercase() in IMAGE_EXT && it.nameWithoutExtension.lowercase() in ART_NAMES }
                            val photos = count(IMAGE_EXT) - art
                            val known = count(VIDEO_EXT) + count(AUDIO_EXT) + count(BOOK_EXT) + count(IMAGE_EXT)
                            add(
                                buildJsonObject {
                                    put("name", dir.name)
                                    put("path", dir.absolutePath)
                                    put("videoFiles", count(VIDEO_EXT))
                                    put("audioFiles", count(AUDIO_EXT))
                                    put("bookFiles", count(BOOK_EXT))
                                    put("photoFiles", photos)
                                    put("artworkFiles", art)
                                    put("otherFiles", files.take(SAMPLE).size - known)
                                    put("hasSeasonFolders", dir.walkTopDown().maxDepth(2).any { it.isDirectory && SEASON.matches(it.name) })
                                    put("sampled", files.take(SAMPLE).size)
                                    put("truncated", files.size > SAMPLE)
                                    libraryHolding(library, dir)?.let { put("existingLibrary", it) }
                                },
                            )
                        }
                    }
                    put("more", 0)
                },
            )
        }
    }

    // ---- the server ----

    /** Applies the named settings; a discovery change takes effect when the server next starts. */
    fun serverSettings(body: JsonObject): JsonObject {
        val name = body.string("serverName")
        if (name != null && name.isBlank()) throw AdminRefusal(400, "blank-name")
        val discovery = body.bool("discoveryEnabled")
        name?.let { serverName = it.trim() }
        discovery?.let { discoveryConfigured = it }
        return buildJsonObject {
            put("outcome", "saved")
            put("restartRequired", discovery != null && discovery != (discoveryBound() != null))
        }
    }

    fun status() = buildJsonObject {
        put("isRunning", scanRunning)
        itemsSeen?.let { put("itemsSeen", it) }
        put("probesPending", 0)
        lastScanError?.let { put("lastError", it) }
        put("writeQueueFaults", 0)
        putJsonObject("discovery") {
            put("configured", discoveryConfigured)
            put("bound", discoveryBound() != null)
            discoveryBound()?.let { put("port", it) }
        }
    }

    /** The stand-in's own process: its resident set (from /proc where there is one), heap and threads. */
    fun memory() = buildJsonObject {
        val rt = Runtime.getRuntime()
        runCatching { File("/proc/self/status").readLines() }.getOrNull()
            ?.firstOrNull { it.startsWith("VmRSS:") }?.split(Regex("\\s+"))?.getOrNull(1)?.toLongOrNull()
            ?.let { put("workingSetBytes", it * 1024) }
        put("gcCommittedBytes", rt.totalMemory())
        put("cgroupLimitBytes", rt.maxMemory())
        put("cgroupUsageBytes", rt.totalMemory() - rt.freeMemory())
        put("threads", ManagementFactory.getThreadMXBean().threadCount)
    }

    /**
     * Starts a look through the library folders on its own thread, counting the files as it goes, then
     * calls [rescan]. Called without the lock; false when a scan is already running.
     */
    @Synchronized
    fun startScan(roots: List<File>, rescan: () -> Unit): Boolean {
        if (scanRunning) return false
        scanRunning = true
        itemsSeen = 0
        Thread {
            try {
                for (root in roots) root.walkTopDown().filter { it.isFile }.forEach { _ -> itemsSeen = (itemsSeen ?: 0) + 1 }
                rescan()
                lastScanError = null
            } catch (e: Exception) {
                lastScanError = e.toString()
            } finally {
                scanRunning = false
            }
        }.apply { isDaemon = true; name = "jellyfin-stand-in-scan" }.start()
        return true
    }

    // ---- backups ----

    private fun snapshots(): List<File> =
        backupDir.listFiles().orEmpty().filter { it.isFile && it.name.startsWith("backup-") }.sortedBy { it.name }

    fun backup() = buildJsonObject {
        put("enabled", backupEnabled)
        put("window", backupWindow)
        put("intervalHours", 24.0)
        put("keepLast", keepLast)
        val all = snapshots()
        put("count", all.size)
        putJsonArray("snapshots") { all.forEach { add(it.name) } }
        lastSuccess?.let { put("lastSuccessUtc", ISO.format(it)) }
        lastAttempt?.let { put("lastAttemptUtc", ISO.format(it)) }
        lastBackupError?.let { put("lastError", it) }
    }

    /** Writes [content] as a new copy, reads it back to check it opens, and keeps only the newest [keepLast]. */
    fun takeBackup(content: JsonObject): JsonObject {
        val now = Instant.now()
        lastAttempt = now
        return try {
            val file = File(backupDir, "backup-" + STAMP.format(now) + "-" + (snapshots().size + 1) + ".json")
            file.writeText(content.toString())
            Json.parseToJsonElement(file.readText()) as JsonObject
            lastSuccess = now
            lastBackupError = null
            prune()
            buildJsonObject { put("status", "ok"); put("file", file.name) }
        } catch (e: Exception) {
            lastBackupError = e.toString()
            throw AdminRefusal(500, "backup-failed")
        }
    }

    fun backupSettings(body: JsonObject): JsonObject {
        val window = body.string("window")
        if (window != null && !validWindow(window)) throw AdminRefusal(400, "invalid-window")
        val keep = body.string("keepLast")?.let { it.toIntOrNull() ?: throw AdminRefusal(400, "invalid-retention") }
        if (keep != null && keep !in 1..365) throw AdminRefusal(400, "invalid-retention")
        body.bool("enabled")?.let { backupEnabled = it }
        window?.let { backupWindow = it.trim() }
        keep?.let { keepLast = it; prune() }
        return buildJsonObject { put("outcome", "saved") }
    }

    private fun prune() {
        val all = snapshots()
        all.take((all.size - keepLast).coerceAtLeast(0)).forEach { it.delete() }
    }

    private fun validWindow(text: String): Boolean {
        val m = WINDOW.matchEntire(text.trim()) ?: return false
        val (h1, m1, h2, m2) = m.destructured
        val start = h1.toInt() * 60 + m1.toInt()
        val end = h2.toInt() * 60 + m2.toInt()
        return h1.toInt() < 24 && h2.toInt() < 24 && m1.toInt() < 60 && m2.toInt() < 60 && start != end
    }

    private companion object {
        const val SAMPLE = 500
        val ART_NAMES = setOf("poster", "folder", "cover", "backdrop", "fanart", "background")
        val SEASON = Regex("(?i)^(season\\s*\\d+|specials)$")
        val WINDOW = Regex("^(\\d{2}):(\\d{2})-(\\d{2}):(\\d{2})$")
        val ISO: DateTimeFormatter = DateTimeFormatter.ISO_INSTANT
        val STAMP: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS").withZone(ZoneOffset.UTC)
    }
}

/** The pending Quick Connect codes, as the maker's `/calrolia/quickconnect/pending` lists them. */
internal fun pendingQuickConnect(requests: Collection<QuickConnectRequest>) = JsonArray(
    requests.filter { it.userId == null }.map { r ->
        buildJsonObject {
            put("code", r.code)
            put("deviceName", r.client.device)
            put("appName", r.client.client)
        }
    },
)

/** What a copy holds: the server's name, its libraries and its users (names and roles, no secrets). */
internal fun backupContent(admin: StandInAdmin, folders: List<LibraryFolder>, accounts: Collection<Account>) = buildJsonObject {
    put("serverName", admin.serverName)
    putJsonArray("libraries") { folders.forEach { add(admin.libraryDto(it)) } }
    putJsonArray("users") { accounts.forEach { a -> add(buildJsonObject { put("name", a.name); put("isAdministrator", a.isAdmin) }) } }
}
