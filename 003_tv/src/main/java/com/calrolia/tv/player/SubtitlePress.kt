package com.calrolia.tv.player

/**
 * What pressing a subtitle row does: either draw the subtitle in the app, or
 * ask the server for it.
 */
sealed interface SubtitlePress {

    /** Draw the subtitle in the app. */
    data class DrawItHere(val textSubtitleId: String?) : SubtitlePress

    /** Ask the server for the given selection. */
    data class AskTheServer(val selection: SubtitleSelection) : SubtitlePress
}
