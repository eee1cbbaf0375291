package com.calrolia.tv.offline

/** What to do about a transfer after a check: carry on, or stand down. */
sealed interface RevocationAction {
    /** Everything is in order; the transfer carries on. */
    data object CarryOn : RevocationAction

    /** The transfer stands down. */
    data object StandDown : RevocationAction
}
