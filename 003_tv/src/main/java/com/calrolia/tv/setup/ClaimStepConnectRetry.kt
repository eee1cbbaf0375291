package com.calrolia.tv.setup

import com.calrolia.tv.claim.ClaimFlow

/** Retries the claim connection, using [ClaimFlow.connect]'s default. */
suspend fun claimStepConnectRetry(flow: ClaimFlow) {
    // Makes the same call as the first attempt, so connect's default applies again.
    flow.connect()
}
