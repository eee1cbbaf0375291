package com.calrolia.tv.sync

import kotlinx.serialization.Serializable

/**
 * A persisted sync baseline: the last-synced owner state and scoped state of the same item.
 */
@Serializable
data class BaselineEntry(val owner: WatchState, val scoped: WatchState)
