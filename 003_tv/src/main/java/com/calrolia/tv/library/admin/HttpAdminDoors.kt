/*
 * Presents one LibraryChangeDoors implementation built from two HTTP-backed parts. Kotlin
 * interface delegation hands every member not overridden here to the changes instance, while the
 * overridden status, memory, backup, scan, refresh and quick-connect calls forward their base URL,
 * token and other arguments as given to readouts. This class keeps no state of its own beyond
 * those two references.
 */
package com.calrolia.tv.library.admin

/**
 * Joins the library-change doors and the readout doors behind one seam; readout calls go
 * to [readouts], everything else to [changes].
 */
class HttpAdminDoors(
    private val changes: LibraryChangeDoors = HttpLibraryChangeDoors(),
    private val readouts: HttpReadoutDoors = HttpReadoutDoors(),
) : LibraryChangeDoors by changes {
    /**
     * Gives both parts the same client version, so they are built alike from one value.
     */
    constructor(clientVersion: String) : this(
        HttpLibraryChangeDoors(clientVersion = clientVersion),
        HttpReadoutDoors(clientVersion = clientVersion),
    )

    override suspend fun status(baseUrl: String, token: String) = readouts.status(baseUrl, token)

    override suspend fun memory(baseUrl: String, token: String) = readouts.memory(baseUrl, token)

    override suspend fun backup(baseUrl: String, token: String) = readouts.backup(baseUrl, token)

    override suspend fun takeBackup(baseUrl: String, token: String) = readouts.takeBackup(baseUrl, token)

    override suspend fun scan(baseUrl: String, token: String) = readouts.scan(baseUrl, token)

    override suspend fun refreshLibraries(baseUrl: String, token: String) =
        readouts.refreshLibraries(baseUrl, token)

    /**
     * Null settings arguments pass straight through; what null means is decided by readouts.
     */
    override suspend fun backupSettings(
        baseUrl: String,
        token: String,
        enabled: Boolean?,
        window: String?,
        keepLast: Int?,
    ) = readouts.backupSettings(baseUrl, token, enabled, window, keepLast)

    override suspend fun quickConnectEnabled(baseUrl: String, token: String) =
        readouts.quickConnectEnabled(baseUrl, token)

    override suspend fun quickConnectPending(baseUrl: String, token: String) =
        readouts.quickConnectPending(baseUrl, token)

    override suspend fun approveQuickConnect(baseUrl: String, token: String, code: String) =
        readouts.approveQuickConnect(baseUrl, token, code)
}
