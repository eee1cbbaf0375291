package com.calrolia.tv.model

/**
 * A content-rating bucket.
 *
 * [menuLabel] is what the user picks; [tokenLabel] is the short label. [ratings] is the set of
 * rating tokens the bucket covers.
 */
enum class RatingBucket(
    val menuLabel: String,
    val tokenLabel: String,
    val ratings: List<String>,
) {
    G(menuLabel = "G", tokenLabel = "G", ratings = listOf(
        "G", "TV-G", "TV-Y", "TV-Y7", "TV-Y7-FV",
        "E", "EC", "APPROVED",
    )),
    Pg("PG", "PG", listOf("PG", "TV-PG", "GP", "M/PG")),
    Pg13("PG-13", "PG-13", listOf("PG-13", "TV-14")),
    /**
     * "NR", "UR" and "UNRATED" land here, not in Unrated, which only covers items with no rating
     * token at all.
     */
    RPlus("R and up", "R+", listOf(
        "R", "NC-17", "TV-MA", "X", "AO", "M", "MA-17",
        "NR", "UR", "UNRATED", "NOT RATED",
    )),
    /** Items with no rating at all. */
    Unrated("(none)", "NO RATING", emptyList());

    val isNoRating: Boolean get() = this == Unrated
}
