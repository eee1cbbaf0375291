package com.calrolia.tv.player

/**
 * The player's view of the server's subtitle service.
 *
 * Lives here, beside the player and in its own plain vocabulary, rather than
 * depending on whichever server it happens to be talking to.
 */
interface SubtitleFinder {

    /**
     * What the server has for this item in this language.
     * Null when the server cannot be asked.
     */
    suspend fun search(itemId: String, language: String): SubtitleSearchResult?

    /**
     * Ask the server to go and fetch one of those results, and report where it got to.
     * [subtitleId] was handed out by [search].
     */
    suspend fun fetch(itemId: String, subtitleId: String): SubtitleFetch?
}
