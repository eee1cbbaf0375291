package com.calrolia.tv.data

/**
 * A single measured transfer (bytes delivered over elapsed time).
 */
data class LinkReading(
    val bytes: Long,
    val transferMs: Long,
    /** True when the measurement budget was spent before the transfer finished. */
    val budgetSpent: Boolean = false,
)
