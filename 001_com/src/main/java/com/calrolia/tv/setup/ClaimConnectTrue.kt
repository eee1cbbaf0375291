package com.calrolia.tv.setup

import com.calrolia.tv.claim.ClaimFlow

// Connects with the flag argument set to true.
internal class ClaimConnectTrue(private val flow: ClaimFlow) {
    /**
     * Returns Unit once connect(true) finishes, discarding whatever connect returns.
     */
    suspend operator fun invoke() = Unit.also { flow.connect(true) }
}
