package com.calrolia.tv.player

/** The answer you get back when you ask the server to go and fetch a subtitle. */
data class SubtitleFetch(
    val outcome: SubtitleFetchOutcome,
    /**
     * The stream that the add produced, set once the server makes one.
     * Null in every other case.
     */
    val streamIndex: Int? = null,
) {
    /** A sentence to show the person. Never a status code. */
    fun message(): String = when (outcome) {
        // Only this outcome is expected to carry a streamIndex; every other outcome leaves it
        // null.
        SubtitleFetchOutcome.ARRIVED ->
            "Subtitles added."
        // The request was accepted but nothing was delivered, so the wording allows for both
        // causes instead of reporting a failure.
        SubtitleFetchOutcome.STILL_WORKING ->
            "Your server took the request but nothing has arrived yet. It may still be working, or its " +
                "subtitle account may be out of downloads for today."
        SubtitleFetchOutcome.NOT_ALLOWED ->
            "Ask whoever runs your server to allow subtitle editing for this account"
        SubtitleFetchOutcome.FAILED ->
            "Couldn't ask your server for that one. Try again in a moment."
    }
}
