package com.calrolia.tv.sync

/**
 * The outcome of merging one item: the [desired] state, and whether each side needs a write to reach it.
 */
data class ItemMergeResult(val desired: WatchState, val writeOwner: Boolean, val writeScoped: Boolean)
