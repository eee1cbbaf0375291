package com.calrolia.tv.setup

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** Which setup step to show, given what this device knows. */
fun anywhereStep(
    status: CompanionStatus?,
    pasted: Boolean,
    started: Boolean,
    television: Boolean,
): AnywhereStep = when {
    // Order matters: only Offer shows until started, and a television stops at Handoff whatever
    // the status.
    !started     -> AnywhereStep.Offer
    television   -> AnywhereStep.Handoff   // a television can read the code - it cannot run the steps
    !pasted      -> AnywhereStep.Paste
    status == null -> AnywhereStep.Waiting
    !status.claimed -> AnywhereStep.Waiting
    // Login is checked before FunnelEnable.
    status.needsTailscaleLogin -> AnywhereStep.Login
    status.needsFunnelEnable   -> AnywhereStep.FunnelEnable
    else         -> AnywhereStep.Done
}

@Composable
fun rememberAnywhereState(): AnywhereState = remember { AnywhereState() }
