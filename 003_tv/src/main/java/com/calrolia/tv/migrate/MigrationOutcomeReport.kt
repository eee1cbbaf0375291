package com.calrolia.tv.migrate

/**
 * The aggregated counts of a finished migration run.
 * [failureSamples] are sample strings for the failures;
 * [headline] picks singular/plural wording by count.
 */
data class MigrationOutcomeReport(
    val written: Int,
    val watchedSet: Int,
    val resumeSet: Int,
    val rewatchCountsKept: Int,
    val skipped: Int,
    val alreadyCorrect: Int,
    val belowThreshold: Int,
    val noSourceState: Int,
    val failed: Int,
    val failureSamples: List<String>,
    val cancelled: Boolean,
) {
    /** Headline summarising the run. */
    fun headline(): String = when {
        // Cancellation is checked first, so a stopped run never mentions failures.
        cancelled && written == 0 -> "Stopped before anything was written."
        cancelled -> "Stopped after updating $written ${titles(written)}."
        // Must come before the next branch, or total failure would read "up to date".
        failed > 0 && written == 0 -> "Nothing could be written."
        written == 0 -> "Nothing needed changing - this server was already up to date."
        // Reached only with written above zero.
        failed > 0 -> "Updated $written ${titles(written)}. $failed could not be written."
        else -> "Updated $written ${titles(written)}."
    }

    /** Reassurance that running the migration again is safe. */
    fun reRunNote(): String =
        "Running this again is safe - it checks both servers first and only writes what is missing."

    /**
     * Only exactly 1 is singular, e.g. "1 title", "2 titles".
     */
    private fun titles(n: Int): String = if (n == 1) "title" else "titles"
}
