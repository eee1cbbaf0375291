/*
 * Per-key owner and scoped writes, new baseline entries, and a reseed flag.
 */
package com.calrolia.tv.sync

data class SyncPlan(
    val ownerWrites: Map<String, WatchState>,
    val scopedWrites: Map<String, WatchState>,
    val newEntries: Map<String, BaselineEntry>,
    val reseeded: Boolean,
)
