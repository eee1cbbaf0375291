package com.calrolia.tv.claim

/** Everything the claim prechecks read. A snapshot, taken fresh per decision. */
data class ClaimPreconditions(
    val isAdministrator: Boolean,
    val atHome: Boolean,
    val hasAccountSession: Boolean,
)
