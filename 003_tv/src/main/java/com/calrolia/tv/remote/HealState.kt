package com.calrolia.tv.remote

/** Where the scoped re-issue handshake of [ScopedAccessHealer] stands. */
sealed interface HealState {
    /** Nothing is asked: no session, or the ask was forgotten. */
    data object Idle : HealState

    /** A fresh credential was asked for at [askedAt] (epoch milliseconds) and is waited for. */
    data class Asked(val askedAt: Long) : HealState

    /** A verified replacement credential is in place. */
    data object Healed : HealState

    /** The account does not have the unlock, so nothing is re-issued. */
    data object NotEntitled : HealState

    /** The account session was rejected: the normal sign-in is needed. */
    data object NeedsSignIn : HealState

    /** The healer stopped asking; [message] says how to repair it. */
    data class Stranded(val message: String) : HealState
}
