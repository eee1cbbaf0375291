package com.calrolia.tv.setup

import kotlinx.coroutines.delay

// Credential states the companion reports.
const val COMPANION_CREDENTIAL_HELD = "held"
const val COMPANION_CREDENTIAL_MISSING = "missing"
const val COMPANION_CREDENTIAL_REJECTED = "rejected"

// Where the companion's session came from.
const val COMPANION_SESSION_SOURCE_SERVER = "server"
const val COMPANION_SESSION_SOURCE_OWN_CLAIM = "own-claim"

// Error codes the companion answers with.
const val COMPANION_CODE_ALREADY_CLAIMED = "already_claimed"
const val COMPANION_CODE_CONFIGURED_SERVER = "configured_server"
const val COMPANION_CODE_SERVER_NOT_SET_UP = "server_not_set_up"
const val COMPANION_CODE_BRING_UP_NOT_AVAILABLE = "bring_up_not_available"
const val COMPANION_CODE_NO_SERVER_CREDENTIAL = "no_server_credential"

const val COMPANION_IMAGE_TAG = "1.1.5"

/**
 * The port the companion listens on on the home network.
 */
internal const val COMPANION_LAN_PORT = 48090

/**
 * Where to ask the NAS. Derived from the Jellyfin address the wizard already
 * holds: the same host, on the companion's port.
 */
fun companionUrlFor(jellyfinAddress: String, port: Int = COMPANION_LAN_PORT): String? {
    // Scheme, trailing slashes and spaces are dropped. The result always uses http, whatever the
    // input had.
    val stripped =
        jellyfinAddress.trim().removePrefix("https://").removePrefix("http://").trimEnd('/')
    if (stripped.isBlank()) return null
    val host = if (stripped.startsWith("[")) stripped.substringBefore(']').removePrefix("[")
    else stripped.substringBefore('/').substringBeforeLast(':', stripped.substringBefore('/'))
    if (host.isBlank()) return null
    // An IPv6 host goes back in brackets, or its colons would read as a port.
    val authority = if (host.contains(':')) "[$host]" else host
    return "http://$authority:$port"
}

/** How long to keep waiting for the container, in milliseconds. */
internal const val NAS_WAIT_MS = 180_000L

/** How often to look, in milliseconds. */
internal const val NAS_POLL_MS = 2_000L

/**
 * Keep asking [read] for the companion status until it returns one, or [waitMs] runs out;
 * then ask one last time.
 */
suspend fun awaitCompanion(
    waitMs: Long = NAS_WAIT_MS,
    pollMs: Long = NAS_POLL_MS,
    read: suspend () -> CompanionStatus?,
): CompanionStatus? {
    var elapsed = 0L
    // Only the delays are counted, not the time read() takes, so the real wait runs past waitMs.
    // With the defaults that is 90 reads plus the last one, and a waitMs of zero means a single
    // read.
    while (elapsed < waitMs) {
        read()?.let { return it }
        delay(pollMs)
        elapsed += pollMs
    }
    return read()
}

/**
 * Pick a single screen for the current setup state, most specific
 * first: an in-flight claim, a claim that just finished, then the
 * refused and unclaimable states, then waiting, planning, confirming
 * or ready.
 */
fun nasSetupStep(
    status: CompanionStatus?,
    claiming: Boolean = false,
    pasted: Boolean = false,
    claimToken: String? = null,
    refusedAsClaimed: Boolean = false,
    planning: Boolean = false,
    plan: CompanionPlan? = null,
): NasSetupStep =
    when {
        claiming -> NasSetupStep.Claiming
        // This device holds the claim; only the Tailscale errands are left.
        claimToken != null ->
            when {
                status?.needsTailscaleLogin == true -> NasSetupStep.TailscaleLogin
                status?.needsFunnelEnable == true -> NasSetupStep.FunnelEnable
                status == null -> NasSetupStep.Waiting
                else -> NasSetupStep.Done
            }
        // A refusal holds only until the companion reports claimable again.
        refusedAsClaimed && status?.claimable != true -> NasSetupStep.AlreadyClaimed
        status == null -> if (pasted) NasSetupStep.Waiting else NasSetupStep.Paste
        // claimed is checked before claimable, so a claimed server shows ClaimedElsewhere rather
        // than AlreadyClaimed.
        status.claimed -> NasSetupStep.ClaimedElsewhere
        !status.claimable -> NasSetupStep.AlreadyClaimed
        planning -> NasSetupStep.Planning
        plan != null -> NasSetupStep.Confirm
        else -> NasSetupStep.Ready
    }
