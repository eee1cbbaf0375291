package com.calrolia.tv.remote

/** The Away card's state, as [awayTruth] reads it from a [RemoteHubState]. */
sealed interface AwayTruth {
    /** Live from this PC, heartbeat fresh. */
    data object On : AwayTruth
    /** Live from this PC while the link moves to the server's sidecar. */
    data object OnMoving : AwayTruth
    /** Live from the server's sidecar, heartbeat fresh. */
    data object OnFromServer : AwayTruth
    /** Live from the sidecar, heartbeat stale, address not probed or answering. */
    data object OnServerQuiet : AwayTruth
    /** Live from the sidecar, heartbeat stale, and the address did not answer. */
    data object OnServerNotAnswering : AwayTruth
    /** Live from this PC, heartbeat stale, address not probed or answering. */
    data object OnUnconfirmed : AwayTruth
    /** Live from this PC, heartbeat stale, and the address did not answer. */
    data object OnNotAnswering : AwayTruth
    /** The row belongs to another server and says nothing about this household. */
    data object RowNotOurs : AwayTruth
    /** Asked to turn on; not live yet. */
    data object WaitingOn : AwayTruth
    /** Asked to turn off; still live. */
    data object WaitingOff : AwayTruth
    /** Reachable only at home. */
    data object Off : AwayTruth
}
