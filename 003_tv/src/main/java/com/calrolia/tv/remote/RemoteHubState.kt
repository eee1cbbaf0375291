package com.calrolia.tv.remote

/**
 * The player-facing view of one of the user's Calrolia hubs, synthesised from a
 * [AccountHomeServer] (the machine identity) and the matching [RemoteStatus]
 * (the ingress state).
 *
 * [actual] and [desired] are decoded from the wire strings, so a player never
 * sees a wire value.
 */
data class RemoteHubState(
    val homeServerId: String,
    val machineName: String,
    val actual: DesiredIngress?,
    val desired: DesiredIngress?,
    val funnelHostname: String?,
    val hubLastSeenAt: String?,
    val lastEnableError: String?,
    // The control-plane row's hub kind.
    val hubKind: String? = null,
    // Whose answer this is (see [AwayRowOwnership]); defaults to Ours.
    val ownership: AwayRowOwnership = AwayRowOwnership.Ours,
) {
    /** The PC is publishing the public address right now. */
    val live: Boolean get() = !funnelHostname.isNullOrBlank() && actual == DesiredIngress.Funnel

    /** A transition is in flight (actual has not caught up to desired). */
    val pending: Boolean get() = desired != null && desired != actual

    /**
     * A transition is in flight and the PC reported an enable failure.
     * Surfaced so the player isn't left staring at a spinner.
     */
    val failed: Boolean get() = pending && !lastEnableError.isNullOrBlank()
}
