package com.calrolia.tv.designsystem

import kotlin.jvm.Volatile

/**
 * Tracks whether a text-entry field currently holds focus. Entries are keyed by a token so that a
 * late release from one field cannot clear focus held by another.
 */
object TextEntryFocus {
    @Volatile private var holder: Any? = null

    /** True while a text-entry field holds focus. */
    val active: Boolean get() = holder != null

    fun onFocusChanged(token: Any, focused: Boolean) {
        // Gaining focus always takes over; losing it clears only this token's own hold, so a late
        // blur leaves a newer field active.
        if (focused) holder = token else if (holder === token) holder = null
    }

    fun release(token: Any) {
        if (holder === token) holder = null
    }
}
