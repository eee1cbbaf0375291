package com.calrolia.tv.migrate

/**
 * The survey reduced to its display-ready [MigrationPreview], with a sample of
 * the unmatched rows.
 */
fun MigrationSurvey.toPreview(
    unmatchedSampleLimit: Int = UNMATCHED_SAMPLE_LIMIT,
): MigrationPreview {
    // Computed once and reused below; an outcome with no plans is missing from the map and reads
    // as 0.
    val outcomes = outcomeCounts()
    return MigrationPreview(
        sourceName = source.name ?: source.product,
        sourceVersion = source.version,
        // The server type as a readable noun, not the server's own name. See [getProductNoun].
        sourceProduct = source.getProductNoun(),
        targetName = target.name ?: target.product,
        sourceItems = sources.size,
        targetItems = targets.size,
        sourceLibrariesRead = sourceLibraries,
        targetLibrariesRead = targetLibraries,
        matchedByProviderId = guidMatches.size,
        matchedByFilename = filenameMatches.size,
        unmatched = unmatched.size,
        ambiguous = rows.count { it.matched && it.ambiguous },
        crossedLibraries = rows.count { it.crossedLibraries },
        wouldSetWatched = outcomes[PlanOutcome.WOULD_SET_WATCHED] ?: 0,
        wouldSetResume = outcomes[PlanOutcome.WOULD_SET_RESUME] ?: 0,
        alreadyCorrect = outcomes[PlanOutcome.ALREADY_CORRECT] ?: 0,
        belowThreshold = outcomes[PlanOutcome.BELOW_THRESHOLD] ?: 0,
        noSourceState = outcomes[PlanOutcome.NO_SOURCE_STATE] ?: 0,
        rewatchCountsKept = plans.count { it.wouldWrite && it.playCountFidelityLoss },
        watchedButAbsent = watchedButAbsent.size,
        unmatchedRows = unmatched
            // Rows with watch state come first.
            .sortedByDescending { it.source.watch.hasAnyState }
            .take(unmatchedSampleLimit)
            .map {
                // Sorting is stable, so rows keep their survey order within the with-state and
                // without-state groups before the sample limit cuts them.
                UnmatchedRow(
                    title = it.source.title,
                    year = it.source.year,
                    sourceLibrary = it.source.sourceLibrary,
                    bucket = bucketOf(it.source),
                    reason = it.unmatchedReason,
                    hadWatchState = it.source.watch.hasAnyState,
                )
            },
        history = sourceHistory,
    )
}

/**
 * The product as a plain noun: a trailing " Media Server" and then a trailing
 * " Server" are trimmed from [ServerFacts.product], so "Plex Media Server" reads
 * "Plex". Falls back to the full product string if trimming leaves it blank.
 */
fun ServerFacts.getProductNoun(): String =
    product.removeSuffix(" Media Server").removeSuffix(" Server").trim().ifBlank { product }

/**
 * Folds the per-title results into a [MigrationOutcomeReport].
 */
fun MigrationResult.toReport(
    failureSampleLimit: Int = FAILURE_SAMPLE_LIMIT,
): MigrationOutcomeReport {
    // Only skipped records feed the already-correct, below-threshold and no-source-state counts,
    // so a written or failed plan is never counted under those outcomes.
    val plans = skipped.map { it.plan }
    // Unlike the preview, the watched and resume figures here count only records actually written,
    // so failures drop out. The failure sample keeps the first records in run order, and "unknown"
    // stands in for a null error.
    return MigrationOutcomeReport(
        written = writtenCount,
        watchedSet = watchedSet,
        resumeSet = resumeSet,
        rewatchCountsKept = rewatchCountsKept,
        skipped = skippedCount,
        alreadyCorrect = plans.count { it.outcome == PlanOutcome.ALREADY_CORRECT },
        belowThreshold = plans.count { it.outcome == PlanOutcome.BELOW_THRESHOLD },
        noSourceState = plans.count { it.outcome == PlanOutcome.NO_SOURCE_STATE },
        failed = failedCount,
        failureSamples = failed
            .take(failureSampleLimit)
            .map { "${it.title}: ${it.error ?: "unknown"}" },
        cancelled = cancelled,
    )
}

/** Default number of unmatched rows kept in the preview sample. */
const val UNMATCHED_SAMPLE_LIMIT = 40

/** Default source product label. */
const val DEFAULT_SOURCE_PRODUCT = "Plex"

/** Default number of failures kept in the report sample. */
const val FAILURE_SAMPLE_LIMIT = 10
