package com.calrolia.tv.data

/**
 * The episode that follows the one being played, as used by [NextUp].
 *
 * Carries only what the prompt shows and what opening the episode needs.
 */
data class NextEpisode(
    val itemId: String,
    /** Episode title as shown in the prompt. */
    val title: String,
    val seasonNumber: Int? = null,
    val episodeNumber: Int? = null,
    /** Resume position for this episode; `0` when there is none. */
    val resumePositionMs: Long = 0,
    /** The episode's runtime; `0` when unknown. */
    val runtimeMs: Long = 0,
)
