package com.calrolia.tv.player

/**
 * Options default to empty, so outcomes other than FOUND can be built from the outcome alone.
 */
data class SubtitleSearchResult(
    val outcome: SubtitleSearchOutcome,
    val options: List<SubtitleOption> = emptyList(),
) {
    /**
     * The text shown for the outcome. Each case names what happened and what is
     * worth trying next; a successful search has none.
     */
    fun message(): String? = when (outcome) {
        // The when covers every outcome, so a new outcome will not compile until it has a message
        // here.
        SubtitleSearchOutcome.FOUND -> null
        SubtitleSearchOutcome.NONE_FOUND ->
            "No subtitles found for this one. Try another language, or ask whoever runs your server to check its subtitle service."
        SubtitleSearchOutcome.NOT_SUPPORTED_HERE ->
            "Subtitles cannot be looked up for this kind of item - only for films and episodes stored as a single video file."
        SubtitleSearchOutcome.NOT_ALLOWED ->
            "Ask whoever runs your server to allow subtitle editing for this account"
        SubtitleSearchOutcome.FAILED -> "Couldn't reach your server to look. Try again in a moment."
    }
}
