package com.calrolia.tv.sync

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** The owner/scoped merge: which side changed wins, a conflict goes to the newest stamp, and a baseline for another identity is not used. */
class WatchSyncRulesTest {
    private val unplayed = WatchState()
    private fun watched(at: Long?) = WatchState(played = true, playCount = 1, lastPlayedAtMs = at)

    @Test
    fun theSideThatChangedWinsAndAConflictGoesToTheNewestStamp() {
        val base = BaselineEntry(unplayed, unplayed)
        // Only the scoped side changed: the owner is written to match it.
        WatchStateMerge.merge(unplayed, watched(5), base).let { assertEquals(watched(5), it.desired); assertTrue(it.writeOwner); assertFalse(it.writeScoped) }
        // Both changed: the newer stamp wins; an unstamped side loses; a tie goes to the owner.
        assertEquals(watched(9), WatchStateMerge.merge(watched(3), watched(9), base).desired)
        assertEquals(WatchState(positionTicks = 7, lastPlayedAtMs = 1), WatchStateMerge.merge(watched(null), WatchState(positionTicks = 7, lastPlayedAtMs = 1), base).desired)
        assertEquals(watched(4), WatchStateMerge.merge(watched(4), WatchState(positionTicks = 7, lastPlayedAtMs = 4), base).desired)
        // No baseline: the union, so nothing watched on either side is lost.
        assertEquals(WatchState(true, 3, 400, 9), WatchStateMerge.merge(WatchState(true, 2, 100, 5), WatchState(false, 3, 400, 9), null).desired)
    }

    @Test
    fun aBaselineLearnedForAnotherIdentityIsDiscardedAndAMovedItemIsStale() {
        val owner = mapOf("a" to watched(5))
        val scoped = mapOf("a" to unplayed)
        val base = WatchSyncBaseline(scopedUserId = "s", ownerUserId = "o", items = mapOf("a" to BaselineEntry(watched(5), watched(5))))
        // With its own baseline the scoped side alone changed (it was unwatched there): the owner follows.
        WatchSyncPlanner.plan(owner, scoped, base, "s", "o", null).let { assertEquals(mapOf("a" to unplayed), it.ownerWrites); assertFalse(it.reseeded) }
        // Another owner's baseline is ignored: the union keeps the watch, and the plan says it re-seeded.
        WatchSyncPlanner.plan(owner, scoped, base, "s", "other", null).let { assertEquals(mapOf("a" to watched(5)), it.scopedWrites); assertTrue(it.reseeded) }
        assertEquals(setOf("a"), WatchSyncPlanner.staleWrites(setOf("a", "b"), owner, scoped, mapOf("a" to watched(6)), scoped))
    }
}
