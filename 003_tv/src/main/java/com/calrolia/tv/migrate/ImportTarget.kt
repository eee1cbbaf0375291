package com.calrolia.tv.migrate

/**
 * The destination the migration writes watch state to.
 */
interface ImportTarget {

    suspend fun facts(): ServerFacts

    suspend fun serverId(): String

    /**
     * Reads the destination's watch-side state, as ImportSource.read does for a source.
     */
    suspend fun read(): TargetRead

    /** Apply the chosen state to one item on the target. */
    suspend fun write(itemId: String, state: TargetWriteState)

    /** Read one item's watch state back from the target. */
    suspend fun readBack(itemId: String): TargetWatchState?
}
