/*
 * Checks the migration's rules with in-memory data. Matcher pairs source items with target items
 * and gives a reason for each miss. WatchStatePlanner turns each match into a planned outcome and
 * the values to write. TargetFence stops a run before it writes to a listed server id.
 * MigrationSurvey and MigrationRunner turn plans into preview and report counts. MemoryTarget
 * stands in for the server, recording writes and refusing one chosen id.
 */
package com.calrolia.tv.migrate

import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

/** The rules the migration rests on: matching, the watch-state plan, the target fence and the counts. */
class MigrationRulesTest {
    /**
     * Builds a source movie with title "Title " plus the id, year 2001 and library Films. Ids,
     * path, watch state and the unmatched flag vary per call.
     */
    private fun src(id: String, ids: Map<String, String> = emptyMap(), path: String? = null, watch: SourceWatchState = SourceWatchState(), unmatched: Boolean = false) =
        SourceItem(id, "Title $id", 2001, "movie", "Films", ids, isUnmatched = unmatched, filePath = path, watch = watch)

    /**
     * Builds a target movie in Films by default, the same library as src, so only a target given
     * another library crosses libraries.
     */
    private fun tgt(id: String, ids: Map<String, String> = emptyMap(), path: String? = null, state: TargetWatchState = TargetWatchState(), library: String = "Films") =
        TargetItem(id, "Title $id", 2001, "Movie", library, "movies", ids, path, state)

    @Test
    fun matcherTriesProviderIdsInOrderThenTheFileNameAndSaysWhyNothingMatched() {
        val targets = listOf(
            tgt("t1", mapOf("Imdb" to "tt001", "Tmdb" to "11")),
            tgt("t2", mapOf("Tmdb" to "22")),
            tgt("t3", path = "/srv/media/Films/Heat (1995).mkv", library = "Movies"),
        )
        val m = Matcher(targets)
        // The GUID's provider id, compared without case; imdb is asked before tmdb, and a tmdb disagreement is listed.
        val byImdb = m.match(src("a", mapOf("imdb" to "TT001", "tmdb" to "22")))
        assertEquals("t1" to MatchMethod.PROVIDER_GUID, byImdb.target?.id to byImdb.method)
        assertEquals(listOf("tmdb: source=22 target=11"), byImdb.idConflicts)
        assertEquals("t2", m.match(src("b", mapOf("tmdb" to "22"))).target?.id)
        // No id hits: the file name, case aside, on another folder layout; the library crossing is noticed.
        val byName = m.match(src("c", mapOf("imdb" to "tt999"), path = "D:\\Plex\\films\\heat (1995).MKV"))
        assertEquals("t3" to MatchMethod.FILENAME, byName.target?.id to byName.method)
        assertTrue(byName.crossedLibraries)
        // Unmatched, each with its reason.
        assertEquals(UnmatchedReason.IDS_PRESENT_BUT_ABSENT_FROM_TARGET, m.match(src("d", mapOf("imdb" to "tt404"), path = "/x/other.mkv")).unmatchedReason)
        // e is flagged unmatched at the source; that reason wins even though it has a path.
        assertEquals(UnmatchedReason.SOURCE_HAS_NO_METADATA, m.match(src("e", path = "/x/home video.mkv", unmatched = true)).unmatchedReason)
        // f has no ids and no path.
        assertEquals(UnmatchedReason.NOTHING_TO_MATCH_ON, m.match(src("f")).unmatchedReason)
    }

    @Test
    fun plannerWritesOnlyWhatTheTargetLacksAndNeverUndoesWatched() {
        val p = WatchStatePlanner()
        fun plan(watch: SourceWatchState, state: TargetWatchState = TargetWatchState()) =
            p.plan(MatchRow(src("s", watch = watch), tgt("t", state = state), MatchMethod.PROVIDER_GUID))

        // 90_061 seconds is one day, one hour, one minute and one second after the epoch. That
        // explains the ISO string below. The offset is dropped to positionTicks 0 once the title
        // is watched.
        val watched = plan(SourceWatchState(viewCount = 3, viewOffsetMs = 5_000, lastViewedAtEpochSeconds = 90_061))
        assertEquals(PlanOutcome.WOULD_SET_WATCHED, watched.outcome)
        assertEquals(TargetWriteState(played = true, playCount = 3, positionTicks = 0, lastPlayedAtEpochSeconds = 90_061), watched.writeState())
        assertEquals("1970-01-02T01:01:01Z", watched.lastPlayedIso())
        // A view count of 3 is flagged as a play-count fidelity loss.
        assertTrue(watched.playCountFidelityLoss)
        // A target already played with count 2 is left as is for a source count of 1, so watched
        // is never lowered.
        assertEquals(PlanOutcome.ALREADY_CORRECT, plan(SourceWatchState(viewCount = 1), TargetWatchState(played = true, playCount = 2)).outcome)

        val resume = plan(SourceWatchState(viewOffsetMs = 600_000))
        assertEquals(PlanOutcome.WOULD_SET_RESUME, resume.outcome)
        // 600_000 ms at 10_000 ticks per millisecond gives 6_000_000_000 ticks.
        assertEquals(6_000_000_000L, resume.positionTicks)
        // A resume point on a title the target has as watched stays unwritten.
        assertEquals(PlanOutcome.ALREADY_CORRECT, plan(SourceWatchState(viewOffsetMs = 600_000), TargetWatchState(played = true)).outcome)
        // The target's 603_000 ms resume point is treated as already matching the source's 600_000
        // ms.
        assertEquals(PlanOutcome.ALREADY_CORRECT, plan(SourceWatchState(viewOffsetMs = 600_000), TargetWatchState(positionMs = 603_000)).outcome)
        // The resume threshold sits at 60_000 ms: 59_999 is below it, and 60_000 on the next line
        // qualifies.
        assertEquals(PlanOutcome.BELOW_THRESHOLD, plan(SourceWatchState(viewOffsetMs = 59_999)).outcome)
        assertEquals(PlanOutcome.WOULD_SET_RESUME, plan(SourceWatchState(viewOffsetMs = 60_000)).outcome)
        assertEquals(PlanOutcome.NO_SOURCE_STATE, plan(SourceWatchState()).outcome)
        // Unmatched rows are left out of the plan rather than planned.
        assertEquals(0, p.planAll(listOf(MatchRow(src("u"), null, MatchMethod.NONE))).size)
    }

    /** A target held in memory, one of whose items refuses writes. */
    private class MemoryTarget(val id: String, val refuse: String? = null) : ImportTarget {
        /**
         * Records the last state written per item id, so tests can check which ids were reached.
         */
        val written = mutableMapOf<String, TargetWriteState>()
        override suspend fun facts() = ServerFacts("Jellyfin Server", "http://t", "10.9", "Home")
        override suspend fun serverId() = id
        override suspend fun read() = TargetRead(emptyList(), emptyList())
        override suspend fun write(itemId: String, state: TargetWriteState) {
            // check throws with message "refused", which later shows up in the report's failure
            // samples.
            check(itemId != refuse) { "refused" }
            written[itemId] = state
        }
        override suspend fun readBack(itemId: String) = null
    }

    private fun plans(vararg states: Pair<String, SourceWatchState>) =
        WatchStatePlanner().planAll(states.map { (id, w) -> MatchRow(src(id, watch = w), tgt(id), MatchMethod.PROVIDER_GUID) })

    @Test
    fun theFenceStopsARunBeforeAnyWriteToAForbiddenServer() = runBlocking {
        val target = MemoryTarget("ABC-123")
        val e = assertFailsWith<ForbiddenTargetException> {
            // The fence lists the target's id in lowercase, and the run must throw before writing
            // item a.
            MigrationRunner(target, TargetFence.of(null, "", "abc-123")).run(plans("a" to SourceWatchState(viewCount = 1)))
        }
        // The message names the id as the target reports it, in its own case.
        assertTrue(e.message!!.contains("ABC-123"))
        assertTrue(target.written.isEmpty())
        // Another server id passes the same fence.
        MigrationRunner(MemoryTarget("other"), TargetFence.of("abc-123")).run(plans("a" to SourceWatchState(viewCount = 1)))
        // Makes the runBlocking body, and so the test function, return Unit, which JUnit requires
        // of test methods.
        Unit
    }

    @Test
    fun previewAndReportCountWhatWouldAndWhatDidChange() = runBlocking {
        // Item c is refused by the target, so one planned write fails.
        val target = MemoryTarget("srv", refuse = "c")
        val all = plans(
            "a" to SourceWatchState(viewCount = 2),
            "b" to SourceWatchState(viewOffsetMs = 120_000),
            "c" to SourceWatchState(viewCount = 1),
            "d" to SourceWatchState(viewOffsetMs = 1_000),
        )
        // Adds a watched row with no target, giving the preview one unmatched title that was
        // watched but is absent.
        val rows = all.map { it.match } + MatchRow(src("x", mapOf("imdb" to "tt9"), watch = SourceWatchState(viewCount = 1)), null, MatchMethod.NONE,
            unmatchedReason = UnmatchedReason.IDS_PRESENT_BUT_ABSENT_FROM_TARGET)
        val facts = ServerFacts("Plex Media Server", "http://p", "1.40", null)
        val survey = MigrationSurvey(facts, facts, emptyList(), emptyList(), rows.map { it.source }, rows.mapNotNull { it.target }, rows, all,
            emptyMap(), SourceHistoryProbe(historyRows = 4))
        val preview = survey.toPreview()
        // Four rows matched and one did not. a and c would be set watched, b resumed at 120_000
        // ms, and d falls below the threshold at 1_000 ms. x is the watched-but-absent one.
        assertEquals(listOf(4, 1, 2, 1, 1, 1), listOf(preview.totalMatched, preview.unmatched, preview.wouldSetWatched, preview.wouldSetResume, preview.belowThreshold, preview.watchedButAbsent))
        assertEquals("Plex", preview.sourceProduct)
        // 2 watched plus 1 resume makes the 3 titles in the headline.
        assertEquals("3 titles would be updated on this server.", preview.headline())
        // x's reason, IDS_PRESENT_BUT_ABSENT_FROM_TARGET, reads as not on this server.
        assertEquals(listOf("Title x" to "Not on this server."), preview.unmatchedRows.map { it.title to it.reasonText(preview.sourceProduct) })

        val progress = mutableListOf<MigrationProgress>()
        val report = MigrationRunner(target).run(all, { progress += it }).toReport()
        // d is below the threshold and c is refused, so only a and b were written.
        assertEquals(setOf("a", "b"), target.written.keys)
        // a's view count of 2 gives the one rewatch count kept, and c's refusal gives the one
        // failure.
        assertEquals(listOf(2, 1, 1, 1, 1, 1), listOf(report.written, report.watchedSet, report.resumeSet, report.rewatchCountsKept, report.belowThreshold, report.failed))
        assertEquals(listOf("Title c: refused"), report.failureSamples)
        assertEquals("Updated 2 titles. 1 could not be written.", report.headline())
        // The last progress value counts the three rows with a write planned, a, b and c,
        // including the refused one.
        assertEquals(3, progress.last().done)

        // A cancel between items keeps what was written and says so.
        val stopped = MigrationRunner(MemoryTarget("srv")).run(all, shouldContinue = { false }).toReport()
        // shouldContinue is false from the first check, so the run stops before a and nothing is
        // written.
        assertEquals("Stopped before anything was written.", stopped.headline())
    }
}
