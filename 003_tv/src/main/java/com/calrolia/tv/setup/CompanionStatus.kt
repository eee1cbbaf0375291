package com.calrolia.tv.setup

/**
 * Status snapshot reported by the companion.
 */
data class CompanionStatus(
    val companionId: String,
    val version: String,
    val claimed: Boolean,
    val claimable: Boolean,
    val serverReachable: Boolean,
    val serverName: String? = null,
    val serverUrl: String? = null,
    // Whether the server's own setup wizard has been completed. Null when the
    // companion doesn't say.
    val startupWizardCompleted: Boolean? = null,
    // Tailscale state, as relayed by the companion. loginUrl is the
    // interactive-login URL.
    val needsTailscaleLogin: Boolean = false,
    val loginUrl: String? = null,
    // True when funnel is not enabled for the server. funnelEnableUrl is the
    // URL the user must approve to enable it.
    val needsFunnelEnable: Boolean = false,
    val funnelEnableUrl: String? = null,
    // The signed-in tailnet, as the companion reports it.
    val tailnet: String? = null,
    // Whether the server accepts claim-code pairing.
    val acceptsClaimCode: Boolean = false,
    // Who mints the claim code the TV renders, e.g. "tv" or "server". Null when
    // the companion didn't report one. See [mintsOwnClaimCode].
    val sessionSource: String? = null,
    // The TV↔server runtime credential state: null when unknown, "missing" or
    // "rejected" when it needs (re)generating. See [needsServerCredential].
    val serverCredential: String? = null,
    val serverCredentialWhy: String? = null,
    // Tunnel tick telemetry.
    val tickRan: Boolean = false,
    val enable: String? = null,
    // Age of the last tick as the server saw it, and whether the server
    // considers it stale. Null age = no tick was seen.
    val lastTickAgeSeconds: Long? = null,
    val lastTickStale: Boolean = false,
    // Reason code for the current state.
    val why: String = "",
) {
    /** True unless the server mints the claim code itself. */
    val mintsOwnClaimCode: Boolean get() = sessionSource != "server"

    /** The server's TV↔server access token needs (re)generating.
     *  An unknown (null) state does not count. */
    val needsServerCredential: Boolean
        get() = serverCredential == "missing" || serverCredential == "rejected"
}
