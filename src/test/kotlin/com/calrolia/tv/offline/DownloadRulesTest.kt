/*
 * Unit tests of the pure rules behind offline downloads, each called directly with hand-built rows
 * and no network. DownloadQueue picks the next row and handles retries. DownloadStorage admits a
 * download against a budget, evicting candidates if it may. DownloadAutoCleanup picks copies to
 * drop. OfflineWatchLog merges watch state recorded offline with the server's, and AtomicReplace
 * swaps a file whole.
 */
package com.calrolia.tv.offline

import com.calrolia.tv.sync.WatchState
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The rules the downloads rest on: queue order, retry backoff, budget eviction, auto-cleanup, the watch-log merge, atomic replace. */
class DownloadRulesTest {
    /**
     * Only state, request time and next-attempt time matter to the queue; name reuses the id.
     */
    private fun item(id: String, state: DownloadState = DownloadState.QUEUED, at: Long = 0, nextAt: Long = 0) =
        OfflineDownload(itemId = id, name = id, state = state, requestedAtMs = at, nextAttemptAtMs = nextAt)

    @Test
    fun theQueueResumesARunningItemFirstThenTheOldestReadyOne() {
        val waiting = item("a", at = 1, nextAt = 500)
        val older = item("b", at = 2)
        val newer = item("c", at = 3)
        // a is the oldest, but its nextAttemptAtMs of 500 is still ahead at 100, so b, the oldest
        // ready row, comes first.
        assertEquals("b", DownloadQueue.next(listOf(newer, waiting, older), nowMs = 100)?.itemId, "a is still backing off")
        // At 500 a is due, and with its request time of 1 it is the oldest.
        assertEquals("a", DownloadQueue.next(listOf(newer, waiting, older), nowMs = 500)?.itemId)
        // A RUNNING row is resumed first, even though it was requested last.
        assertEquals("d", DownloadQueue.next(listOf(older, item("d", DownloadState.RUNNING, at = 9)), nowMs = 0)?.itemId)
        // Paused and complete rows are never picked; with nothing else left the result is null.
        assertNull(DownloadQueue.next(listOf(item("e", DownloadState.PAUSED), item("f", DownloadState.COMPLETE)), nowMs = 0))
    }

    @Test
    fun failuresBackOffDoublingUpToTheCapAndGiveUpOnTheFifthOrAFinalOne() {
        // Backoff starts at 15 s and doubles per failure up to a 10 minute cap: failures 1, 2 and
        // 3 give 15 000, 30 000 and 60 000 ms, and failure 9 gives 600 000 ms rather than 3 840
        // 000.
        assertEquals(listOf(15_000L, 30_000L, 60_000L, 600_000L), listOf(1, 2, 3, 9).map(DownloadQueue::backoffMs))
        var row = item("a")
        // After four retryable failures the row is still queued, due at now plus the fourth
        // backoff; the fifth failure marks it FAILED.
        repeat(4) { row = DownloadQueue.afterFailure(row, "cut", retryable = true, nowMs = 1_000) }
        assertEquals(DownloadState.QUEUED, row.state)
        assertEquals(1_000 + DownloadQueue.backoffMs(4), row.nextAttemptAtMs)
        assertEquals(DownloadState.FAILED, DownloadQueue.afterFailure(row, "cut", true, 1_000).state)
        // A non-retryable failure fails at once and keeps its message as lastError.
        val forbidden = DownloadQueue.afterFailure(item("b"), "refused", retryable = false, nowMs = 1_000)
        assertEquals(DownloadState.FAILED to "refused", forbidden.state to forbidden.lastError)
    }

    @Test
    fun overBudgetEvictsWatchedThenOldestOnlyWhenAllowedAndEnough() {
        // 900 of a 1 000 byte budget is used, so a 400 byte download needs 300 bytes freed.
        val account = DownloadStorage.StorageAccount(completedBytes = 900, deviceFreeBytes = 10_000, budgetBytes = 1_000, reserveBytes = 0)
        val candidates = listOf(
            DownloadStorage.EvictionCandidate("new-unwatched", 300, watched = false, completedAtMs = 1),
            DownloadStorage.EvictionCandidate("old-watched", 200, watched = true, completedAtMs = 5),
            DownloadStorage.EvictionCandidate("newer-watched", 200, watched = true, completedAtMs = 9),
        )
        // Watched copies are evicted first, oldest first: 200 + 200 frees 400, which is enough,
        // and the unwatched copy is kept.
        assertEquals(DownloadStorage.Admission.AllowedAfterEvicting(listOf("old-watched", "newer-watched")), DownloadStorage.admit(400, account, candidates, mayEvict = true))
        // Without leave to evict, the same request is refused with BUDGET_REFUSAL.
        assertEquals(DownloadStorage.Admission.Refused(DownloadStorage.BUDGET_REFUSAL), DownloadStorage.admit(400, account, candidates, mayEvict = false))
        // 900 bytes would need 800 freed, but the three candidates together free only 700.
        assertIs<DownloadStorage.Admission.Refused>(DownloadStorage.admit(900, account, candidates, mayEvict = true), "all of them together are not enough")
        // 100 bytes fit in the 100 left, with no candidates needed.
        assertEquals(DownloadStorage.Admission.Allowed, DownloadStorage.admit(100, account))
    }

    @Test
    fun autoCleanupTakesWatchedCopiesAndEpisodesBeyondTheNewestKept() {
        // Builds episodes of one series with season and episode numbers; the size is 1, and a
        // completion time is given only where order matters.
        fun ep(id: String, season: Int, episode: Int, watched: Boolean = false, at: Long = 0) =
            DownloadStorage.EvictionCandidate(id, 1, watched, at, seriesName = "Harbour Lights", seasonNumber = season, episodeNumber = episode)
        val film = DownloadStorage.EvictionCandidate("film", 1, watched = true, completedAtMs = 3)
        val all = listOf(ep("s1e1", 1, 1, watched = true, at = 7), ep("s1e2", 1, 2), ep("s2e1", 2, 1), film)
        // Watched copies come back in order of completion: the film at 3 before s1e1 at 7.
        assertEquals(listOf("film", "s1e1"), DownloadAutoCleanup.watchedSweep(all))
        // Keeping the newest two episodes, s2e1 and s1e2, trims only s1e1.
        assertEquals(listOf("s1e1"), DownloadAutoCleanup.keepLastEpisodes(all, keep = 2), "a film is never an episode to trim")
    }

    @Test
    fun theWatchLogSendsLocalChangesTakesServerChangesAndSkipsUnansweredTitles() {
        // Used as both the local and the server state of a record that has not changed.
        val before = WatchState(positionTicks = 100, lastPlayedAtMs = 1)
        // Watching the full 60 minute runtime offline at time 5 marks the title played.
        val watchedAway = OfflineWatchLog.record(OfflineWatchRecord(before, before), positionMs = 60 * 60_000L, runtimeMs = 60 * 60_000L, atMs = 5)
        val serverMoved = WatchState(positionTicks = 900, lastPlayedAtMs = 4)
        val plan = OfflineWatchLog.plan(
            mapOf("away" to watchedAway, "there" to OfflineWatchRecord(before, before), "gone" to watchedAway),
            mapOf("away" to before, "there" to serverMoved),
        )
        assertEquals(setOf("away"), plan.serverWrites.keys)
        assertTrue(plan.serverWrites.getValue("away").played)
        assertEquals(mapOf("there" to serverMoved), plan.localUpdates)
        assertEquals(setOf("away", "there"), plan.settled.keys)
    }

    @Test
    fun atomicReplaceSwapsTheWholeFileOrFailsLeavingTheTargetAlone() {
        val dir = Files.createTempDirectory("calrolia-atomic").toFile()
        val target = dir.resolve("downloads.json").apply { writeText("old") }
        // move returns true, and the target then holds the new contents.
        assertTrue(AtomicReplace.move(dir.resolve("tmp").apply { writeText("new") }, target))
        assertEquals("new", target.readText())
        // A missing source throws, and the target keeps its contents.
        assertFailsWith<java.nio.file.NoSuchFileException> { AtomicReplace.move(dir.resolve("missing"), target) }
        assertEquals("new", target.readText())
    }
}
