package com.calrolia.tv.migrate

/**
 * The in-memory migration survey: read both servers → match → plan. [read] runs this end-to-end on demand.
 *
 * A **self-test mode** ([SELFTEST_TRANSFORM]) re-stamps the source items: every external id and file name gets a
 * `SELFTEST-` prefix, so a same-server dataset plays the different-server role.
 */
class MigrationSurvey(
    val source: ServerFacts,
    val target: ServerFacts,
    /** Libraries read from the source. */
    val sourceLibraries: List<ImportLibrary>,
    val targetLibraries: List<ImportLibrary>,
    /** The (possibly self-test-transformed) source items. */
    val sources: List<SourceItem>,
    val targets: List<TargetItem>,
    val rows: List<MatchRow>,
    val plans: List<WatchPlan>,
    /** source item id → its bucket, computed at read so [bucketOf] is a map lookup. */
    val buckets: Map<String, String>,
    /** History probe over the included source libraries. */
    val sourceHistory: SourceHistoryProbe,
) {

    /** Bucket key for a source item, or `(no path)` when it has none. */
    fun bucketOf(s: SourceItem): String = buckets[s.id] ?: "(no path)"

    // --- derived lists ---
    val guidMatches: List<MatchRow> get() = rows.filter { it.method == MatchMethod.PROVIDER_GUID }
    val filenameMatches: List<MatchRow> get() = rows.filter { it.method == MatchMethod.FILENAME }
    /**
     * This covers only rows whose method is NONE. matchedRows below filters on the matched flag
     * instead.
     */
    val unmatched: List<MatchRow> get() = rows.filter { it.method == MatchMethod.NONE }
    val matchedRows: List<MatchRow> get() = rows.filter { it.matched }

    /** An unmatched source record that *does* carry watch state. */
    val watchedButAbsent: List<MatchRow> get() = unmatched.filter { it.source.watch.hasAnyState }

    /** Plans that would change target state. */
    val writablePlans: List<WatchPlan> get() = plans.filter { it.wouldWrite }

    /**
     * Every PlanOutcome gets a key, so outcomes with no plans appear with a count of 0.
     */
    fun outcomeCounts(): Map<PlanOutcome, Int> =
        PlanOutcome.entries.associateWith { o -> plans.count { it.outcome == o } }

    companion object {
        /** Prefixes every external id and the file name of the path with `SELFTEST-`. */
        val SELFTEST_TRANSFORM: (SourceItem) -> SourceItem = { s ->
            val newIds = s.externalIds.mapValues { (_, v) -> "SELFTEST-$v" }
            val newPath = s.filePath?.let { p ->
                val i = p.replace('\\', '/').lastIndexOf('/')
                // Backslashes are normalised only to find the last separator; the output keeps the
                // original separators. "C:\tv\a.mkv" becomes "C:\tv\SELFTEST-a.mkv", and "a.mkv"
                // with no separator becomes "SELFTEST-a.mkv".
                if (i >= 0) p.substring(0, i + 1) + "SELFTEST-" + p.substring(i + 1) else "SELFTEST-$p"
            }
            s.copy(externalIds = newIds, filePath = newPath)
        }

        /**
         * Survey the two servers and return the plan + the matched/unmatched sets. The optional
         * [sourceTransform] is applied to every read source item (e.g. [SELFTEST_TRANSFORM]).
         */
        suspend fun read(
            source: ImportSource,
            target: ImportTarget,
            sourceTransform: (SourceItem) -> SourceItem = { it },
        ): MigrationSurvey {
            // Each side's facts are read before its items, and all four calls run one after
            // another.
            val sourceFacts = source.facts()
            val rawSource = source.read()
            val targetFacts = target.facts()
            val rawTarget = target.read()
            val sources = rawSource.items.map(sourceTransform)
            // Matching sees the transformed items, so a transform changes which rows match.
            val rows = Matcher(rawTarget.items).matchAll(sources)
            val plans = WatchStatePlanner().planAll(rows)
            // Bucket the (possibly re-stamped) file paths; items without a path or bucket go to "(no path)".
            val bucketsByPath = MediaPaths.bucketize(sources.mapNotNull { it.filePath })
            // A path that bucketize returns no entry for also falls back to "(no path)". If two
            // items share an id, associate keeps the last one.
            val buckets = sources.associate { s -> s.id to (s.filePath?.let { bucketsByPath[it] } ?: "(no path)") }
            // The history probe covers only the source libraries marked as included.
            return MigrationSurvey(
                source = sourceFacts,
                target = targetFacts,
                sourceLibraries = rawSource.libraries,
                targetLibraries = rawTarget.libraries,
                sources = sources,
                targets = rawTarget.items,
                rows = rows,
                plans = plans,
                buckets = buckets,
                sourceHistory = source.historyProbe(rawSource.libraries.filter { it.included }),
            )
        }
    }
}
