package com.calrolia.tv.sync

import kotlinx.serialization.Serializable

/**
 * The last merged state both tiers held for each item, used as the merge baseline
 * for [WatchStateMerge].
 *
 * Scoped to one scoped account + owner + server: a baseline stored for a different
 * identity is not applied.
 */
@Serializable
data class WatchSyncBaseline(
    val version: Int = CURRENT_VERSION,
    val scopedUserId: String,
    val ownerUserId: String? = null,
    val serverId: String? = null,
    val lastSyncedAtMs: Long? = null,
    val items: Map<String, BaselineEntry> = emptyMap(),
) {
    companion object {
        /**
         * Default [version] for each newly built baseline; a decoded baseline keeps the version it
         * was stored with.
         */
        const val CURRENT_VERSION = 1
    }
}
