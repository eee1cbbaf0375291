@file:JvmName("SeerrDetectorKt")

package com.calrolia.tv.seerr

/** Per-probe and total detection budgets. */
const val SEERR_PROBE_TIMEOUT_MS = 1_500L

/**
 * Default total budget for SeerrDetector; once it is spent, detect returns null.
 */
const val SEERR_TOTAL_BUDGET_MS = 5_000L

/** Upper bound on response body length, in characters. */
private const val MAX_BODY_CHARS = 64 * 1024
