package com.calrolia.tv.setup

import com.calrolia.tv.claim.ClaimFlow

/** The claim step's first connection attempt, using [ClaimFlow.connect]'s default. */
suspend fun claimStepConnectAuto(flow: ClaimFlow) {
    // Uses connect's declared default for the flag instead of passing one.
    flow.connect()
}
