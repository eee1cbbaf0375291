package com.calrolia.tv.sync

import java.io.File
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Single-slot file persistence for the watch-state baseline. Missing, corrupt or
 * wrong-version files load as null rather than throwing.
 */
class WatchStateBaselineStore(private val file: File) {
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    /**
     * Any read or decode failure yields null, the same as a missing file.
     */
    fun load(): WatchSyncBaseline? = runCatching {
        if (!file.exists()) return null
        val decoded = json.decodeFromString<WatchSyncBaseline>(file.readText())
        // Only version 1 is accepted; any other version loads as null.
        if (decoded.version == 1) decoded else null
    }.getOrNull()

    fun save(baseline: WatchSyncBaseline) {
        val payload = json.encodeToString(baseline)
        // Writing a sibling .tmp first means a crash mid-write never truncates the existing file.
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeText(payload)
        // The target is removed first because File.renameTo can fail when the target exists.
        // Unlike load, save lets IO errors throw.
        if (file.exists()) file.delete()
        if (!tmp.renameTo(file)) {
            // rename failed; fall back to a direct write
            file.writeText(payload)
            tmp.delete()
        }
    }

    fun clear() {
        runCatching { if (file.exists()) file.delete() }
        runCatching {
            val tmp = File(file.parentFile, file.name + ".tmp")
            if (tmp.exists()) tmp.delete()
        }
    }
}
