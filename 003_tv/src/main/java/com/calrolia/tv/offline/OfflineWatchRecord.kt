package com.calrolia.tv.offline

import com.calrolia.tv.sync.WatchState
import kotlinx.serialization.Serializable

/**
 * The locally-observed watch state of one item while the server was unreachable, carrying the
 * merge baseline alongside it: "what we last saw the server hold for this item".
 *
 * [recorded] is an observation, not an event, and is rewritten on every observation.
 *
 * [baseline] is null when there is no known server state to diff against.
 */
@Serializable
data class OfflineWatchRecord(
    val recorded: WatchState,
    val baseline: WatchState? = null,
)
