package com.calrolia.tv.offline

/**
 * Sealed, so a when over the result must handle both Ready and Refused.
 */
sealed interface Negotiation {
    /**
     * Subtitles default to empty, so a ready download may carry no subtitle tracks.
     */
    data class Ready(
        val plan: DownloadPlan,
        val url: String,
        val headers: Map<String, String>,
        val runtimeMs: Long,
        val subtitles: List<NegotiatedSubtitle> = emptyList(),
    ) : Negotiation

    /**
     * The server refused the negotiation; [retryable] tells whether it may be
     * tried again later.
     */
    data class Refused(val message: String, val retryable: Boolean) : Negotiation
}
