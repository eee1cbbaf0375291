package com.calrolia.tv.claim

/** What the status read establishes, parsed — or the outcome that refused the
 *  read. */
data class ClaimRead(val state: ClaimState? = null, val refusal: ClaimOutcome? = null)
