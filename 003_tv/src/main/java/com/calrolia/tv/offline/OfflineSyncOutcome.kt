/*
 * Reports how an offline watch-state sync ended: nothing pending, unreachable with a message, or
 * settled with counts.
 */
package com.calrolia.tv.offline

sealed interface OfflineSyncOutcome {
    data object NothingPending : OfflineSyncOutcome

    data class Unreachable(val message: String) : OfflineSyncOutcome

    data class Settled(
        val sentToServer: Int,
        val takenFromServer: Int,
        val stillOwed: Int,
    ) : OfflineSyncOutcome
}
