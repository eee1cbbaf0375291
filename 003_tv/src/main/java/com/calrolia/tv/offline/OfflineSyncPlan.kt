/*
 * Holds three watch-state maps keyed by item ID: server writes, local updates and settled entries.
 */
package com.calrolia.tv.offline

import com.calrolia.tv.sync.WatchState

data class OfflineSyncPlan(
    val serverWrites: Map<String, WatchState>,
    val localUpdates: Map<String, WatchState>,
    val settled: Map<String, WatchState>,
)
