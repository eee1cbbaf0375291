package com.calrolia.tv.sync

/**
 * Pure planning for a local watch-history merge. Given a snapshot of both tiers, the
 * stored baseline, and the identity the snapshot was taken for, it decides which writes
 * to issue and what the next baseline should be.
 *
 * Items present on only one tier carry their existing baseline forward untouched;
 * nothing is written for them.
 */
object WatchSyncPlanner {

    fun plan(
        ownerItems: Map<String, WatchState>,
        scopedItems: Map<String, WatchState>,
        baseline: WatchSyncBaseline?,
        scopedUserId: String,
        ownerUserId: String,
        serverId: String?,
    ): SyncPlan {
        // A baseline applies only when every identifier matches the live session —
        // otherwise it was learned for a different scoped account / owner / server.
        val usable = baseline?.takeIf {
            // A stored null ownerUserId never matches, since the live owner is non-null; a null
            // serverId matches only a null live serverId.
            it.scopedUserId == scopedUserId &&
                it.ownerUserId == ownerUserId &&
                it.serverId == serverId
        }

        val ownerWrites = mutableMapOf<String, WatchState>()
        val scopedWrites = mutableMapOf<String, WatchState>()
        val nextItems = mutableMapOf<String, BaselineEntry>()

        for ((jellyfinId, ownerState) in ownerItems) {
            val scopedState = scopedItems[jellyfinId] ?: run {
                // Owner-only: carry any recorded baseline forward verbatim.
                usable?.items?.get(jellyfinId)?.let { nextItems[jellyfinId] = it }
                continue
            }

            val result = WatchStateMerge.merge(
                owner = ownerState,
                scoped = scopedState,
                baseline = usable?.items?.get(jellyfinId),
            )
            // Only tiers the merge flags are written, and both receive the same desired state.
            if (result.writeOwner) ownerWrites[jellyfinId] = result.desired
            if (result.writeScoped) scopedWrites[jellyfinId] = result.desired
            // Both sides of the new entry hold the merged value, recorded even when neither write
            // was issued.
            nextItems[jellyfinId] = BaselineEntry(result.desired, result.desired)
        }

        for (jellyfinId in scopedItems.keys) {
            // Ids present on both tiers were already merged above.
            if (jellyfinId in ownerItems) continue
            // Scoped-only: carry any recorded baseline forward verbatim.
            usable?.items?.get(jellyfinId)?.let { nextItems[jellyfinId] = it }
        }

        // baselineDiscarded is true only when a baseline was supplied but rejected for identity; a
        // missing baseline is not reported.
        return SyncPlan(
            ownerWrites = ownerWrites,
            scopedWrites = scopedWrites,
            newEntries = nextItems,
            reseeded = baseline != null && usable == null,
        )
    }

    /**
     * An id is stale when EITHER recheck side no longer equals its snapshot side.
     */
    fun staleWrites(
        writeIds: Set<String>,
        snapshotOwner: Map<String, WatchState>,
        snapshotScoped: Map<String, WatchState>,
        recheckOwner: Map<String, WatchState>,
        recheckScoped: Map<String, WatchState>,
    ): Set<String> = writeIds.filterTo(mutableSetOf()) { id ->
        recheckOwner[id] != snapshotOwner[id] || recheckScoped[id] != snapshotScoped[id]
    }
}
