package com.calrolia.tv.settings

import androidx.compose.runtime.Stable
import androidx.compose.ui.focus.FocusRequester

/** The two focus targets a page's walk wraps to, and a one-shot claim per epoch. */
@Stable
class SettingsFocusWraps {
    val first = FocusRequester()
    val last = FocusRequester()

    var epoch = 0
        private set
    /**
     * Epoch starts at 0 and only rises, so -1 never equals it and the first claimFirst succeeds
     * even before any rearm.
     */
    private var claimedEpoch = -1

    /** Starts a new epoch, so the next [claimFirst] succeeds again. */
    fun rearm() {
        epoch++
        claimedEpoch = -1
    }

    /** True only the first time it is asked after a [rearm]. */
    fun claimFirst(): Boolean {
        // A second claim in the same epoch is refused until rearm moves the epoch on.
        if (claimedEpoch == epoch) return false
        claimedEpoch = epoch
        return true
    }
}
