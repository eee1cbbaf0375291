package com.calrolia.tv.migrate

/**
 * One origin the migration reads watch state from.
 */
interface ImportSource {

    /** Facts about the server behind this source. */
    suspend fun facts(): ServerFacts

    /** Reads the source's watch-side state. */
    suspend fun read(): SourceRead

    /**
     * Probes the history of watched content in [libraries].
     */
    suspend fun historyProbe(libraries: List<ImportLibrary>): SourceHistoryProbe
}
