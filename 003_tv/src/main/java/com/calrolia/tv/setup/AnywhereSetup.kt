package com.calrolia.tv.setup

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * Which screen of anywhere setup is showing, worked out rather than stored.
 *
 * Every fact it reads is one the app already holds or the companion reports: whether the
 * offer has been taken up, whether this is a television, whether a paste has been
 * acknowledged, and the companion's status.
 */
fun anywhereStep(
    status: CompanionStatus?,
    pasted: Boolean,
    started: Boolean,
    television: Boolean,
): AnywhereStep = when {
    // The offer is shown even on a television; the handoff covers what comes after it.
    !started -> AnywhereStep.Offer
    // Checked before paste and status, so once the offer is taken a television always stays on the
    // handoff.
    television -> AnywhereStep.Handoff
    !pasted -> AnywhereStep.Paste
    // A companion that has not answered and one that answered but is not yet claimed both wait.
    status == null -> AnywhereStep.Waiting
    !status.claimed -> AnywhereStep.Waiting
    // If both are needed, login is shown before the funnel.
    status.needsTailscaleLogin -> AnywhereStep.Login
    status.needsFunnelEnable -> AnywhereStep.FunnelEnable
    else -> AnywhereStep.Done
}

/** The anywhere flow's state, kept across recompositions. */
@Composable
fun rememberAnywhereState(): AnywhereState = remember { AnywhereState() }
