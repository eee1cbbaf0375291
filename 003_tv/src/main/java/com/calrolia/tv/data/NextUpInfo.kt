package com.calrolia.tv.data

/**
 * NONE sets both fields to null, so NextUp.successorFor receives no next episode.
 */
data class NextUpInfo(
    val itemKind: String?,
    val next: NextEpisode?,
) {
    /** The default with no item kind and no successor. */
    companion object {
        val NONE: NextUpInfo = NextUpInfo(itemKind = null, next = null)
    }
}
