package com.calrolia.tv.source.emby

/**
 * Reads the last-synced timestamp from the engine's watch-state baseline store.
 * Returns `null` when no baseline has been saved yet.
 */
internal suspend fun EmbyWatchStateSyncEngine.loadLastSyncedAtMs(): Long? =
    store.load()?.lastSyncedAtMs
