package com.calrolia.tv.setup

import com.calrolia.tv.claim.ClaimFlow

/** Connects the claim flow with its flag set to `true`. */
suspend fun claimStepConnectForced(flow: ClaimFlow) {
    // Passes true explicitly, so connect's default never applies here.
    flow.connect(true)
}
