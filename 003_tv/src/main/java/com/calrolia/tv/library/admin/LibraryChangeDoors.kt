package com.calrolia.tv.library.admin

/**
 * The doors the manage panel opens: the library-change writes, the server readouts, and the Quick Connect queue and its approval.
 *
 * The optional doors answer unreachable unless a provider offers them.
 */
interface LibraryChangeDoors {

    /** Lists the server's libraries. */
    suspend fun libraries(baseUrl: String, token: String): LibraryListAnswer

    /** Reads the server's folder tally. */
    suspend fun tally(baseUrl: String, token: String): TallyResult

    /** Renames the library with [libraryId]. */
    suspend fun rename(baseUrl: String, token: String, libraryId: String, name: String): ChangeAnswer

    /** Adds [root] as a further folder of the existing library with [libraryId]. */
    suspend fun addRoot(baseUrl: String, token: String, libraryId: String, root: String): ChangeAnswer

    /** Creates a library named [name] of [collectionType] over [path]. */
    suspend fun createLibrary(baseUrl: String, token: String, name: String, collectionType: String, path: String): ChangeAnswer

    /** Removes the library named [name]. */
    suspend fun removeLibrary(baseUrl: String, token: String, name: String): ChangeAnswer

    /** Changes the server's name and whether it can be discovered. */
    suspend fun serverSettings(baseUrl: String, token: String, serverName: String? = null, discoveryEnabled: Boolean? = null): ChangeAnswer

    /**
     * These readouts default to Unreachable, so a provider that does not offer them looks the same
     * as a server that gave no answer.
     */
    suspend fun status(baseUrl: String, token: String): Readout<ServerStatusReadout> = Readout.Unreachable("Your server did not answer this")
    suspend fun memory(baseUrl: String, token: String): Readout<MemoryReadout> = Readout.Unreachable("Your server did not answer this")
    suspend fun backup(baseUrl: String, token: String): Readout<BackupReadout> = Readout.Unreachable("Your server did not answer this")

    /**
     * These writes answer unreachable without contacting the server; a provider overrides only the
     * doors it actually offers.
     */
    suspend fun scan(baseUrl: String, token: String): ChangeAnswer = ChangeAnswer.unreachable("Your server did not answer this")
    suspend fun refreshLibraries(baseUrl: String, token: String): ChangeAnswer = ChangeAnswer.unreachable("Your server did not answer this")
    suspend fun takeBackup(baseUrl: String, token: String): ChangeAnswer = ChangeAnswer.unreachable("Your server did not answer this")
    /**
     * Every setting defaults to null, so a caller passes only the settings it names.
     */
    suspend fun backupSettings(baseUrl: String, token: String, enabled: Boolean? = null, window: String? = null, keepLast: Int? = null): ChangeAnswer =
        ChangeAnswer.unreachable("Your server did not answer this")

    /** Whether Quick Connect is enabled on the server. */
    suspend fun quickConnectEnabled(baseUrl: String, token: String): Readout<Boolean> = Readout.Unreachable("Your server did not answer this")

    /** The Quick Connect codes waiting in the server's queue. */
    suspend fun quickConnectPending(baseUrl: String, token: String): Readout<List<PendingCode>> =
        Readout.Unreachable("Your server did not answer this")

    /** Approves the Quick Connect [code]. */
    suspend fun approveQuickConnect(baseUrl: String, token: String, code: String): ApprovalAnswer = ApprovalAnswer.UNREACHABLE
}
