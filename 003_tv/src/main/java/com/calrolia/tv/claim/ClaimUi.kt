package com.calrolia.tv.claim

/**
 * What the claim screen shows.
 */
data class ClaimUi(
    val cardLine: String?,
    val claimed: Boolean,
    val step: ClaimStep,
    val offered: Boolean,
)
