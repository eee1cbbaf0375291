/*
 * Reconciles one item's owner and scoped watch states against an optional baseline entry. Without
 * a baseline, merge combines both sides field by field through union. With a baseline, a side that
 * differs from its baseline copy wins, and conflicts go to conflictWinner. The result flags which
 * sides differ from the chosen state.
 */
package com.calrolia.tv.sync

/** Pure three-state reconciliation. */
object WatchStateMerge {

    /** Conflict: newest lastPlayedAtMs wins, an unstamped side loses; tie -> owner. */
    internal fun conflictWinner(owner: WatchState, scoped: WatchState): WatchState {
        val ownerStamp = owner.lastPlayedAtMs
        val scopedStamp = scoped.lastPlayedAtMs
        return when {
            ownerStamp == null && scopedStamp == null -> owner
            ownerStamp == null -> scoped
            scopedStamp == null -> owner
            scopedStamp > ownerStamp -> scoped
            else -> owner // tie -> owner
        }
    }

    /** Additive field-wise union: played=OR, playCount=max, position/date follow newest. */
    internal fun union(a: WatchState, b: WatchState): WatchState {
        val aStamp = a.lastPlayedAtMs
        val bStamp = b.lastPlayedAtMs
        val position = when {
            // Equal stamps, including both null, keep the larger position, e.g. 300 vs 800 ticks
            // gives 800.
            aStamp == bStamp -> maxOf(a.positionTicks, b.positionTicks)
            aStamp == null -> b.positionTicks
            bStamp == null -> a.positionTicks
            aStamp > bStamp -> a.positionTicks
            else -> b.positionTicks
        }
        val stamp = when {
            aStamp == null -> bStamp
            bStamp == null -> aStamp
            else -> maxOf(aStamp, bStamp)
        }
        return WatchState(
            played = a.played || b.played,
            playCount = maxOf(a.playCount, b.playCount),
            positionTicks = position,
            lastPlayedAtMs = stamp,
        )
    }

    fun merge(owner: WatchState, scoped: WatchState, baseline: BaselineEntry?): ItemMergeResult {
        val desired = if (baseline == null) {
            union(owner, scoped)
        } else {
            // Data-class equality compares all four fields, so any field difference counts as a
            // change.
            val ownerChanged = owner != baseline.owner
            val scopedChanged = scoped != baseline.scoped
            when {
                ownerChanged && !scopedChanged -> owner
                scopedChanged && !ownerChanged -> scoped
                ownerChanged && scopedChanged -> conflictWinner(owner, scoped)
                // Neither side moved from the baseline, yet they disagree, so timestamps decide.
                owner != scoped -> conflictWinner(owner, scoped)
                else -> owner
            }
        }
        // For example, if only the owner changed, desired is owner, so only the scoped side needs
        // writing.
        return ItemMergeResult(
            desired = desired,
            writeOwner = desired != owner,
            writeScoped = desired != scoped,
        )
    }
}
