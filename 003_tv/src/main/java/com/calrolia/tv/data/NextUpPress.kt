package com.calrolia.tv.data

/** What pressing the prompt's action resolves to (see [NextUpChain.press]). */
sealed interface NextUpPress {

    /** No prompt is showing -> the press does nothing. */
    object Ignore : NextUpPress

    /** Offer tile -> arm the next episode. */
    object Arm : NextUpPress

    /** Armed card -> play this episode now. */
    data class PlayNow(val next: NextEpisode) : NextUpPress

    /** Countdown -> cancel it. */
    object Cancel : NextUpPress
}
