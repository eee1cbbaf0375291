package com.calrolia.tv.setup

/** The three-way outcome of claiming against the companion. */
sealed interface NasClaimResult {
    /**
     * The claim succeeded. loginUrl may be null, so callers must handle its absence.
     */
    data class Claimed(val claimToken: String, val loginUrl: String?, val why: String) :
        NasClaimResult
    /** The claim was refused, with a code and a reason. */
    data class Refused(val code: String, val why: String) : NasClaimResult
    /** The companion could not be reached. */
    data class Unreachable(val why: String) : NasClaimResult
}
