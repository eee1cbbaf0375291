package com.calrolia.tv.model

/**
 * The Browse filter state - what the user asked for on top of the "which tab"
 * selection.
 */
data class BrowseFilter(
    /** Genre name, or null for every genre. */
    val genre: String? = null,
    /** Maximum-rating bucket, or null for no ceiling. */
    val rating: RatingBucket? = null,
    /** Free-text title search; empty when there is none. */
    val search: String = "",
) {
    /** True when any refinement is set. */
    val isActive: Boolean get() = genre != null || rating != null || search.isNotEmpty()

    /** True when a title search is set. */
    val isSearching: Boolean get() = search.isNotEmpty()

    /** Trims the typed search and returns the result. */
    fun withSearch(text: String): BrowseFilter = copy(search = text.trim())

    /**
     * A short label for the Browse header badge, or null when inactive. The
     * search runs first (`"knives" - THRILLER`).
     */
    val headerLabel: String?
        get() {
            // Order is fixed as search, genre, then rating. Parts that are not set are dropped, so
            // search "knives" with genre "thriller" gives "knives" - THRILLER.
            val parts = listOfNotNull(
                search.takeIf(String::isNotEmpty)?.let { "\"$it\"" },
                genre?.uppercase(),
                rating?.tokenLabel,
            )
            // Returns null rather than an empty string when nothing is set.
            return parts.takeIf(List<String>::isNotEmpty)?.joinToString(" - ")
        }

    companion object {
        /** No refinement - show the selected category in full. */
        val None = BrowseFilter()

        /** How long the search box waits for a typing pause before searching. */
        const val SEARCH_DEBOUNCE_MS = 300L

        /**
         * Whether [collectionType] supports the Browse filter. Every type but
         * music does.
         */
        fun offeredFor(collectionType: String?): Boolean =
            collectionType?.trim()?.lowercase() != MUSIC

        /**
         * The collection type is trimmed and lowercased before the comparison, so " Music " is
         * excluded too. A null type is offered the filter.
         */
        private const val MUSIC = "music"
    }
}
