package com.calrolia.tv.setup

import com.calrolia.tv.setup.pchost.PcHostBringUp
import com.calrolia.tv.setup.pchost.SleepReading

/** Asks the PC to stay awake and records whether its sleep is still armed. */
suspend fun pcSleepKeepAwake(state: NewServerState, pc: PcHostBringUp) {
    state.pcSleep = pc.keepAwake()
    // A null reading counts as not kept awake, the same as armed.
    state.pcKeptAwake = state.pcSleep?.armed == false
    state.pcBusy = false
}
