package com.calrolia.tv.model

/**
 * A page of cards together with the server's total count — the "showing N of M" number.
 */
data class MediaPage(
    val items: List<MediaCard>,
    val totalCount: Int,
    /**
     * The libraries backing [items], in page order; each section covers a consecutive run of
     * items from one library. Empty when no sections were built for the page.
     */
    val sections: List<PageSection> = emptyList(),
)
