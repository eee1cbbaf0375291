package com.calrolia.tv.remote

/**
 * Ownership of the household's remote row:
 *
 * - no servers listed, or one of them carries our Jellyfin server id ⇒ Ours;
 * - otherwise, when both our id and the first server's id are known ⇒ Foreign;
 * - otherwise Ours for a single server, Elected for several.
 *
 * Ids are compared trimmed and case-insensitively; blank ids count as unknown.
 */
fun AccountSummary.rowOwnership(jellyfinServerId: String?): AwayRowOwnership {
    if (servers.isEmpty()) return AwayRowOwnership.Ours
    val ourId = jellyfinServerId?.trim()?.ifEmpty { null }
    if (ourId != null && servers.any { it.jellyfinServerId?.trim().equals(ourId, ignoreCase = true) }) {
        return AwayRowOwnership.Ours
    }
    val chosenId = servers.first().jellyfinServerId?.trim()?.ifEmpty { null }
    // Foreign needs both ids. A blank first-server id or an unknown own id falls through to the
    // size rule below.
    if (chosenId != null && ourId != null) return AwayRowOwnership.Foreign
    return if (servers.size == 1) AwayRowOwnership.Ours else AwayRowOwnership.Elected
}

const val HUB_KIND_SIDECAR = "companion"

/**
 * Trimmed and lowercased, so " Companion " matches.
 */
fun rowKindIsSidecar(state: RemoteHubState): Boolean =
    state.hubKind?.trim()?.lowercase() == HUB_KIND_SIDECAR

/** The row is published by a sidecar whose heartbeat is still fresh. */
fun rowPublisherIsSidecar(state: RemoteHubState, nowMillis: Long): Boolean =
    rowKindIsSidecar(state) && hubIsFresh(state.hubLastSeenAt, nowMillis)

/**
 * The Away-card state. A row that does not speak for this household is
 * [AwayTruth.RowNotOurs]; a live row resolves to one of the On variants
 * (sidecar or desktop, fresh heartbeat or not, address answering or not);
 * a pending row shows the direction it is waiting for; everything else is Off.
 */
fun awayTruth(
    state: RemoteHubState,
    nowMillis: Long,
    /** This household's row ownership (default reads the state field). */
    ownership: AwayRowOwnership = state.ownership,
    /** The link is moving to a sidecar while a non-sidecar row is still live. */
    linkMovedToSidecar: Boolean = false,
    /** Client-direct reachability probe. Null is "not probed yet"; false means
     *  the stored address did not answer. */
    addressAnswers: Boolean? = null,
): AwayTruth {
    // Checked before live and pending, so a row that does not speak for this household never shows
    // an On or Waiting state.
    if (!ownership.speaksForThisHousehold) return AwayTruth.RowNotOurs
    return when {
        state.live -> {
            val sidecarRow = rowKindIsSidecar(state)
            when {
                // Checked before the heartbeat, so a live non-sidecar row shows OnMoving even
                // while its heartbeat is fresh.
                linkMovedToSidecar && !sidecarRow -> AwayTruth.OnMoving
                sidecarRow -> {
                    when {
                        hubIsFresh(state.hubLastSeenAt, nowMillis) -> AwayTruth.OnFromServer
                        // Only an explicit false counts. Null (not probed yet) falls through to
                        // the quiet state.
                        addressAnswers == false -> AwayTruth.OnServerNotAnswering
                        else -> AwayTruth.OnServerQuiet
                    }
                }
                hubIsFresh(state.hubLastSeenAt, nowMillis) -> AwayTruth.On
                addressAnswers == false -> AwayTruth.OnNotAnswering
                else -> AwayTruth.OnUnconfirmed
            }
        }
        state.pending -> {
            when (state.desired) {
                DesiredIngress.Funnel -> AwayTruth.WaitingOn
                DesiredIngress.Off -> AwayTruth.WaitingOff
                // pending without a recorded desired state renders as Off
                null -> AwayTruth.Off
            }
        }
        else -> AwayTruth.Off
    }
}
