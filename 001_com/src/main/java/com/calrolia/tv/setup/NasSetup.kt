package com.calrolia.tv.setup

import kotlinx.coroutines.delay

/** Credential states the companion reports. */
const val COMPANION_CREDENTIAL_HELD = "held"
const val COMPANION_CREDENTIAL_MISSING = "missing"
const val COMPANION_CREDENTIAL_REJECTED = "rejected"

/** Where the companion's session came from. */
const val COMPANION_SESSION_SOURCE_SERVER = "server"
const val COMPANION_SESSION_SOURCE_OWN_CLAIM = "own-claim"

/** Between probes while waiting for the companion. */
const val NAS_POLL_MS = 2_000L

/** How long Calrolia waits for the container to come up before asking the person to check it. */
const val NAS_WAIT_MS = 180_000L

/** The port the companion listens on in the home network. */
const val COMPANION_LAN_PORT = 48090

/** Error codes the companion answers with. */
const val COMPANION_CODE_ALREADY_CLAIMED = "already_claimed"
const val COMPANION_CODE_CONFIGURED_SERVER = "configured_server"
const val COMPANION_CODE_SERVER_NOT_SET_UP = "server_not_set_up"
const val COMPANION_CODE_BRING_UP_NOT_AVAILABLE = "bring_up_not_available"
const val COMPANION_CODE_NO_SERVER_CREDENTIAL = "no_server_credential"

/** The companion image version this app expects. */
const val COMPANION_IMAGE_TAG = "1.1.6"

/**
 * What the NAS setup screen should show, decided from what the companion says right now and
 * from what this app has done.
 */
fun nasSetupStep(
    status: CompanionStatus?,
    claiming: Boolean = false,
    pasted: Boolean = false,
    claimToken: String? = null,
    refusedAsClaimed: Boolean = false,
    planning: Boolean = false,
    plan: CompanionPlan? = null,
): NasSetupStep = when {
    // While a claim is running it owns what the screen shows.
    claiming -> NasSetupStep.Claiming

    // A held token means the claim has not finished; the companion may still need the person.
    claimToken != null -> when {
        // Login is checked before Funnel, so a status needing both shows TailscaleLogin first.
        status?.needsTailscaleLogin == true -> NasSetupStep.TailscaleLogin
        status?.needsFunnelEnable == true -> NasSetupStep.FunnelEnable
        // No answer while a token is held means waiting, never Done.
        status == null -> NasSetupStep.Waiting
        else -> NasSetupStep.Done
    }

    // A refused claim on a box that is no longer claimable.
    refusedAsClaimed && status?.claimable != true -> NasSetupStep.AlreadyClaimed

    // A refused claim was already handled above even with no status, because a null status never
    // counts as claimable.
    status == null -> if (pasted) NasSetupStep.Waiting else NasSetupStep.Paste

    // Checked before claimable, so a claimed box always shows ClaimedElsewhere.
    status.claimed -> NasSetupStep.ClaimedElsewhere

    !status.claimable -> NasSetupStep.AlreadyClaimed

    // Planning wins over a plan already held, so re-planning hides the old plan.
    planning -> NasSetupStep.Planning

    plan != null -> NasSetupStep.Confirm

    else -> NasSetupStep.Ready
}

/**
 * Probe the companion until it answers, or until [waitMs] runs out.
 *
 * Returns the first status the companion gave; once the wait is over, the result of one last probe.
 */
suspend fun awaitCompanion(
    waitMs: Long = NAS_WAIT_MS,
    pollMs: Long = NAS_POLL_MS,
    read: suspend () -> CompanionStatus?,
): CompanionStatus? {
    var elapsedMs = 0L
    // Only the delays count, not the time read() takes: the defaults give 90 probes here plus the
    // last, over at least three minutes. A waitMs of zero or less runs only the last probe.
    while (elapsedMs < waitMs) {
        val status = read()
        if (status != null) return status
        delay(pollMs)
        elapsedMs += pollMs
    }
    // One last probe once the wait is over.
    return read()
}

/**
 * The companion's address on the same host as [jellyfinAddress]: scheme, port and path are dropped
 * and replaced with plain HTTP on [port]. Null when no host can be read from the address.
 */
fun companionUrlFor(jellyfinAddress: String, port: Int = COMPANION_LAN_PORT): String? {
    val trimmed = jellyfinAddress.trim().removePrefix("https://").removePrefix("http://").trimEnd('/')
    if (trimmed.isBlank()) return null

    // A bracketed IPv6 literal keeps everything inside the brackets; otherwise drop path and port.
    val host = if (trimmed.startsWith("[")) {
        // "[fe80::1]:8096" gives "fe80::1", which is bracketed again below.
        trimmed.substringBefore(']').removePrefix("[")
    } else {
        trimmed.substringBefore('/').substringBeforeLast(':', trimmed.substringBefore('/'))
    }
    if (host.isBlank()) return null

    // A colon left in the host means an IPv6 literal, which a URL must bracket.
    val bracketed = if (host.contains(':')) "[$host]" else host
    return "http://$bracketed:$port"
}
