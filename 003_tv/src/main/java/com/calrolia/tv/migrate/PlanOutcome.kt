package com.calrolia.tv.migrate

/**
 * What the planner concluded about one matched item. Enough for a report to state the reason.
 */
enum class PlanOutcome {
    /** Would mark the item watched. */
    WOULD_SET_WATCHED,

    /** Would replay partial progress as resume. */
    WOULD_SET_RESUME,

    /** Target already says the same. */
    ALREADY_CORRECT,

    /** Mid-watch, but under the resume threshold. */
    BELOW_THRESHOLD,

    /** Matched, but nothing played and no resume position. */
    NO_SOURCE_STATE,
}
