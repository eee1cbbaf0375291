package com.calrolia.tv.data

/**
 * The end-credits "Next up" card's phase, carrying the surface copy the player hosts
 * render. Strings only, no android / coroutine deps.
 */
sealed interface NextUpSurface {

    /** The next episode, whatever the phase. */
    val next: NextEpisode

    /** Copy is a static [label] + optional [detail]. */
    data class Offer(
        override val next: NextEpisode,
        val label: String,
        val detail: String?,
    ) : NextUpSurface

    /** Copy is the live [caption] for the armed phase. */
    data class Armed(
        override val next: NextEpisode,
        val caption: String,
    ) : NextUpSurface

    /**
     * Ticking countdown. [label] mirrors [Offer.label]; [detail] is the optional
     * pre-formatted card detail line. [secondsLeft] is the remaining countdown in
     * seconds. [cancelLabel] is the cancel hint.
     */
    data class Countdown(
        override val next: NextEpisode,
        val label: String,
        val detail: String?,
        val secondsLeft: Int,
        val cancelLabel: String,
    ) : NextUpSurface
}
