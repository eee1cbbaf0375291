/*
 * Supplies a clock plus watch-state reads and writes; read may map requested IDs to null states.
 */
package com.calrolia.tv.offline

import com.calrolia.tv.sync.WatchState

interface OfflineWatchGateway {
    suspend fun read(itemIds: Set<String>): Map<String, WatchState?>

    suspend fun write(itemId: String, state: WatchState): Boolean

    fun nowMs(): Long
}
