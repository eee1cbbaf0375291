package com.calrolia.tv.claim

/**
 * Snapshot of the claim state the claim screen renders. The `why` field says how the screen should
 * render; [detail] is optional extra text.
 */
data class ClaimState(
    val status: String,
    val outcome: String,
    val claimed: Boolean,
    val sessionPresent: Boolean,
    val sessionMatchesClaim: Boolean,
    val planeConfigured: Boolean,
    val metadataEnabled: Boolean,
    val why: String,
    val detail: String?,
)
