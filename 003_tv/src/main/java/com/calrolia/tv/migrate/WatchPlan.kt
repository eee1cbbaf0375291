package com.calrolia.tv.migrate

/**
 * What would be done with one match, before anything is written. [outcome] says what writing it
 * would do; [explain] is the line the preview shows for it.
 *
 * [playCount] is the count the write will carry, with [referencePlayCount] the number the
 * decisions were made on.
 *
 * [lastPlayedAtEpochSeconds] is the date the write will carry, or null when there is none.
 */
data class WatchPlan(
    val match: MatchRow,
    val outcome: PlanOutcome,
    val played: Boolean,
    val positionTicks: Long,
    /** How many times it was watched. */
    val playCount: Int,
    /** The watch date as epoch seconds, or null if not known. */
    val lastPlayedAtEpochSeconds: Long?,
    /** The play count the decisions used. */
    val referencePlayCount: Int,
    /** True when the play count the write carries lost fidelity against the recorded plays. */
    val playCountFidelityLoss: Boolean,
    /** The line explaining this item's decision; see the class doc. */
    val explain: String,
) {
    /** True when the outcome would set the item watched or set a resume position. */
    val wouldWrite: Boolean
        get() = outcome == PlanOutcome.WOULD_SET_WATCHED || outcome == PlanOutcome.WOULD_SET_RESUME

    /** The id of the target item, or null when the match has no target. */
    val targetId: String?
        get() = match.target?.id

    /** What the write will carry - exactly the state this plan was computed for. */
    fun writeState(): TargetWriteState = TargetWriteState(played, playCount, positionTicks, lastPlayedAtEpochSeconds)

    /** The date as an ISO-8601 string, or null if there is none. */
    fun lastPlayedIso(): String? = WatchStatePlanner.isoFromEpochSeconds(lastPlayedAtEpochSeconds)
}
