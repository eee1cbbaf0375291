package com.calrolia.tv.migrate

/**
 * Per-item write records of a migration run, with derived counts.
 */
data class MigrationResult(
    val records: List<WriteRecord>,
    /** Id of the target server; may be null. */
    val targetServerId: String?,
    // Whether the run was cancelled.
    val cancelled: Boolean = false,
) {
    /**
     * Each getter filters [records] again on every access, and the counts below repeat that work
     * each time they are read.
     */
    val written: List<WriteRecord> get() = records.filter { it.outcome == WriteOutcome.WRITTEN }
    val skipped: List<WriteRecord> get() = records.filter { it.outcome == WriteOutcome.SKIPPED }
    val failed: List<WriteRecord> get() = records.filter { it.outcome == WriteOutcome.FAILED }

    val writtenCount: Int get() = written.size
    val skippedCount: Int get() = skipped.size
    val failedCount: Int get() = failed.size

    /** Written items whose plan is flagged with play-count fidelity loss. */
    val rewatchCountsKept: Int get() = written.count { it.plan.playCountFidelityLoss }

    /**
     * A failed record with the same planned outcome is not counted.
     */
    val watchedSet: Int get() = written.count { it.plan.outcome == PlanOutcome.WOULD_SET_WATCHED }
    val resumeSet: Int get() = written.count { it.plan.outcome == PlanOutcome.WOULD_SET_RESUME }
}
