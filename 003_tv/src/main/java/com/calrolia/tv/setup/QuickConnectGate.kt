package com.calrolia.tv.setup

import com.calrolia.tv.source.SetupFlow

import kotlinx.coroutines.delay

/**
 * Quick Connect's presentation logic, kept apart from the TV interaction.
 */

/**
 * Asks the server whether Quick Connect is enabled.
 *
 * False for a flow that has no Quick Connect lane. Null when the probe itself
 * fails, so a caller never opens a lane on an answer that never came back.
 */
suspend fun quickConnectPrecheck(flow: SetupFlow): Boolean? =
    if (!flow.supportsQuickConnect) {
        false
    } else {
        // Any exception from the probe becomes null, which callers treat differently from a server
        // answering false.
        runCatching { flow.quickConnectEnabled() }.getOrNull()
    }

/**
 * The off-path note shown on the code lane, or null to show nothing.
 *
 * Only a server that answered that Quick Connect is off gets the note; an
 * unanswered probe shows nothing.
 */
fun quickConnectOffNotice(
    copy: WizardCopy,
    quickConnectEnabled: Boolean?,
): String? = if (quickConnectEnabled == false) copy.codeLane?.offInstruction else null

/**
 * [quickConnectOffNotice] behind the backend gate: a flow without a Quick
 * Connect lane never shows the note.
 */
fun quickConnectOffNotice(
    flow: SetupFlow,
    copy: WizardCopy,
    quickConnectEnabled: Boolean?,
): String? = if (flow.supportsQuickConnect) quickConnectOffNotice(copy, quickConnectEnabled) else null

/**
 * Whether the Quick Connect lane can be reached: the flow supports it and the
 * server has not answered that it is off.
 */
fun quickConnectLaneReachable(flow: SetupFlow, quickConnectEnabled: Boolean?): Boolean =
    flow.supportsQuickConnect && quickConnectEnabled != false

/** Quick Connect is offered only once the server has answered that it is enabled. */
fun quickConnectOfferable(quickConnectEnabled: Boolean?): Boolean =
    quickConnectEnabled == true

/**
 * Whether Quick Connect may lead the sign-in: only where the flow supports it
 * and it does not leave the home network.
 */
fun quickConnectMayLead(flow: SetupFlow): Boolean =
    flow.supportsQuickConnect && !flow.quickConnectLeavesHomeNetwork

/**
 * Polls until the secret is approved or the code expires.
 *
 * A poll that fails counts as not yet approved.
 */
suspend fun awaitQuickConnectApproval(
    flow: SetupFlow,
    secret: String,
    wait: suspend (Long) -> Unit = { delay(it) },
): Boolean {
    // Only the waits are counted, so time spent inside each poll can stretch the real wait past
    // five minutes.
    var elapsed = 0L
    while (elapsed < QUICK_CONNECT_WINDOW_MS) {
        // The wait comes before each poll, so the first check is at two seconds and at most 150
        // polls fit the five-minute window.
        wait(QUICK_CONNECT_POLL_MS)
        elapsed += QUICK_CONNECT_POLL_MS
        // A thrown poll is read as not yet approved, so the loop keeps polling until the window
        // ends.
        if (runCatching { flow.isQuickConnectApproved(secret) }.getOrDefault(false)) return true
    }
    return false
}

/** The expiry's on-screen reason. */
const val QUICK_CONNECT_EXPIRED_NOTICE = "That code expired before it was approved."

/** Five minutes. */
const val QUICK_CONNECT_WINDOW_MS = 5 * 60_000L

/** Two seconds. */
const val QUICK_CONNECT_POLL_MS = 2_000L
