package com.calrolia.tv.setup

import com.calrolia.tv.setup.pchost.FirewallState
import com.calrolia.tv.setup.pchost.PcHostBringUp
import kotlinx.coroutines.CoroutineScope

/** Asks the PC to let the server through its firewall; once allowed, continues to the sleep step. */
suspend fun pcFirewallAllow(
    state: NewServerState,
    pc: PcHostBringUp,
    scope: CoroutineScope,
) {
    state.pcFirewall = pc.allowThroughFirewall()
    // Busy is cleared for every outcome; only ALLOWED moves on to the sleep step.
    state.pcBusy = false
    if (state.pcFirewall == FirewallState.ALLOWED) {
        toSleepStep(state, pc, scope)
    }
}
