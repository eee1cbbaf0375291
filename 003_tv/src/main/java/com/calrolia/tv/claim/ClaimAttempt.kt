package com.calrolia.tv.claim

/**
 * One attempt to claim the TV, and what came of it.
 */
data class ClaimAttempt(
    val outcome: ClaimOutcome,
    val state: ClaimState? = null,
    val detail: String? = null,
)
