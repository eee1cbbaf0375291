package com.calrolia.tv.migrate

import kotlin.math.abs

/**
 * Pure decision function: it only sees the two DTOs.
 *
 * One rule decides a Resume write: **`played` on the target is a constraint the resume point must
 * not violate.** A source resume point carried over onto a target recorded as watched would make
 * a finished film show up in *Continue Watching* again, so a stale source offset never undoes it.
 *
 * Thresholds are flat absolute values; there is no percentage branch.
 */
class WatchStatePlanner(
    val resumeThresholdMs: Long = REFERENCE_THRESHOLD_MS,
    val resumeToleranceMs: Long = 5_000L,
) {

    fun plan(row: MatchRow): WatchPlan {
        // Throws IllegalStateException on an unmatched row; planAll filters those out first.
        val target = checkNotNull(row.target) {
            "WatchStatePlanner was handed an unmatched row for '${row.source.title}'"
        }
        val source = row.source.watch
        val current = target.state
        // A zero or negative last-viewed time counts as absent.
        val lastPlayed = source.lastViewedAtEpochSeconds?.takeIf { it > 0 }

        // Nothing recorded on the source: report the target as it stands and plan no write.
        if (!source.hasAnyState) {
            return WatchPlan(
                match = row,
                outcome = PlanOutcome.NO_SOURCE_STATE,
                played = current.played,
                positionTicks = msToTicks(current.positionMs),
                playCount = current.playCount,
                lastPlayedAtEpochSeconds = null,
                referencePlayCount = current.playCount,
                playCountFidelityLoss = false,
                explain = "source reports no plays and no resume point - nothing to migrate",
            )
        }

        // ── a completed source, by play *count* ──
        // 0 → unplayed, 1 → played. A rewatch collapses to a single planned play.
        if (source.viewCount > 0) {
            // Needs the played flag, a position within tolerance of zero and a play count at least
            // the source's.
            val alreadyCorrect = current.played &&
                current.positionMs <= resumeToleranceMs &&
                current.playCount >= source.viewCount
            return WatchPlan(
                match = row,
                outcome = if (alreadyCorrect) PlanOutcome.ALREADY_CORRECT else PlanOutcome.WOULD_SET_WATCHED,
                played = true,
                // A finished title carries no resume point.
                positionTicks = 0L,
                playCount = source.viewCount,
                lastPlayedAtEpochSeconds = lastPlayed,
                referencePlayCount = 1,
                playCountFidelityLoss = source.viewCount > 1,
                explain = if (alreadyCorrect) {
                    "target already played with count ${current.playCount} >= source ${source.viewCount}"
                } else {
                    "source play count ${source.viewCount}" +
                        (if (source.viewCount > 1) " (a rewatch the reference tool would flatten to 1)" else "") +
                        "; target played=${current.played} count=${current.playCount}"
                },
            )
        }

        // ── not played: a flat-threshold resume point ──
        val offsetMs = source.viewOffsetMs ?: 0L
        // Strictly below: an offset exactly at the threshold still plans a resume point. A missing
        // offset counts as 0 and always lands here.
        if (offsetMs < resumeThresholdMs) {
            // Below the floor the resume point is dropped and the target left as it is.
            return WatchPlan(
                match = row,
                outcome = PlanOutcome.BELOW_THRESHOLD,
                played = current.played,
                positionTicks = msToTicks(current.positionMs),
                playCount = current.playCount,
                lastPlayedAtEpochSeconds = null,
                referencePlayCount = current.playCount,
                playCountFidelityLoss = false,
                explain = "resume point ${offsetMs}ms is under the flat ${resumeThresholdMs}ms floor - dropped",
            )
        }

        val ticks = msToTicks(offsetMs)
        // Already-correct when the target is played (a resume point must not undo that) or
        // already sits within tolerance of the source offset.
        val alreadyCorrect = current.played ||
            abs(current.positionMs - offsetMs) <= resumeToleranceMs

        // The planned fields carry the source resume point even when the outcome is
        // ALREADY_CORRECT.
        return WatchPlan(
            match = row,
            outcome = if (alreadyCorrect) PlanOutcome.ALREADY_CORRECT else PlanOutcome.WOULD_SET_RESUME,
            played = false,
            positionTicks = ticks,
            playCount = current.playCount,
            lastPlayedAtEpochSeconds = lastPlayed,
            referencePlayCount = 0, // a resume point adds no play
            playCountFidelityLoss = false,
            explain = when {
                // The played check comes first, so its reason wins even when the position also
                // matches.
                alreadyCorrect && current.played ->
                    "target is already played - a stale source resume point must not undo that"
                alreadyCorrect ->
                    "target already resumes at ${current.positionMs}ms, within ${resumeToleranceMs}ms of the source"
                else ->
                    "source offset ${offsetMs}ms -> $ticks ticks (x$TICKS_PER_MS); " +
                        "target sits at ${current.positionMs}ms"
            },
        )
    }

    /**
     * Keeps input order; the result is shorter than the input when some rows are unmatched.
     */
    fun planAll(rows: List<MatchRow>): List<WatchPlan> =
        // Unmatched rows are excluded here; plan() refuses them.
        rows.filter { it.matched }.map(::plan)

    companion object {
        // 1 ms = 10,000 ticks, so one tick is 100 ns.
        const val TICKS_PER_MS = 10_000L

        /** The flat resume threshold, in milliseconds. */
        const val REFERENCE_THRESHOLD_MS = 60_000L

        /** The same threshold, in ticks. */
        const val REFERENCE_THRESHOLD_TICKS = 600_000_000L

        /** The only conversion on the whole path. */
        fun msToTicks(ms: Long): Long = ms * TICKS_PER_MS

        // Truncating division drops the sub-millisecond part, e.g. 15,000 ticks -> 1 ms.
        fun ticksToMs(ticks: Long): Long = ticks / TICKS_PER_MS

        /** True when the conversion maps the threshold onto its tick value and back. */
        fun checkUnitConsistency(): Boolean =
            msToTicks(REFERENCE_THRESHOLD_MS) == REFERENCE_THRESHOLD_TICKS &&
                ticksToMs(REFERENCE_THRESHOLD_TICKS) == REFERENCE_THRESHOLD_MS &&
                msToTicks(1L) == TICKS_PER_MS

        /**
         * ISO-8601 (UTC) from an epoch-seconds integer, computed by hand. Returns null for a
         * missing or non-positive value.
         */
        fun isoFromEpochSeconds(seconds: Long?): String? {
            if (seconds == null || seconds <= 0L) return null
            // With seconds > 0, secOfDay is in [0, 86399]; e.g. 90,061 -> day 1, secOfDay 3,661 ->
            // 1970-01-02T01:01:01Z.
            val days = Math.floorDiv(seconds, 86_400L)
            val secOfDay = seconds - days * 86_400L
            val (y, m, d) = civilFromDays(days)
            val h = secOfDay / 3600
            val mi = (secOfDay % 3600) / 60
            val s = secOfDay % 60
            // Positive seconds keep the year at 1970 or later, so it needs no padding.
            return "$y-${pad(m.toLong())}-${pad(d.toLong())}T${pad(h)}:${pad(mi)}:${pad(s)}Z"
        }

        private fun pad(v: Long): String = if (v < 10L) "0$v" else v.toString()

        /** Days since 1970-01-01 to (year, month, day) in the proleptic Gregorian calendar. */
        private fun civilFromDays(daysSinceEpoch: Long): Triple<Long, Int, Int> {
            // Worked case: day 0 -> z 719,468, era 4, doe 135,080, yoe 369, doy 306, mp 10 ->
            // 1970-01-01.
            val z = daysSinceEpoch + 719_468
            // 146,097 days is one 400-year Gregorian cycle; floorDiv keeps a negative z in the
            // right era.
            val era = Math.floorDiv(z, 146_097L)
            val doe = z - era * 146_097
            // Subtracts the leap days of the 4-, 100- and 400-year rules; yoe ends in [0, 399].
            val yoe = (doe - doe / 1_460 + doe / 36_524 - doe / 146_096) / 365
            var y = yoe + era * 400
            val doy = doe - (365 * yoe + yoe / 4 - yoe / 100)
            // mp counts months from March, so 0 is March and 10 is January.
            val mp = (5 * doy + 2) / 153
            val d = (doy - (153 * mp + 2) / 5 + 1).toInt()
            val m = (if (mp < 10) mp + 3 else mp - 9).toInt()
            // Years run from March, so January and February belong to the next calendar year.
            if (m <= 2) y += 1
            return Triple(y, m, d)
        }
    }
}
