package com.calrolia.tv.setup

/** The three-way outcome of planning against the companion. */
sealed interface NasPlanResult {
    /**
     * Only this case carries a plan. Refused and Unreachable carry reasons instead.
     */
    data class Planned(val plan: CompanionPlan) : NasPlanResult
    /** The plan was refused, with a code and a reason. */
    data class Refused(val code: String, val why: String) : NasPlanResult
    /** The companion could not be reached. */
    data class Unreachable(val why: String) : NasPlanResult
}
