package com.calrolia.tv.comics

/**
 * The ComicInfo.xml block if the archive carries one. All fields
 * optional.
 */
data class ComicInfo(
    val title: String? = null,
    val series: String? = null,
    val number: String? = null,
) {
    /** "Series #N - Title" when available, else whatever parts exist. */
    val displayTitle: String?
        get() {
            // A number without a series is dropped, e.g. series "X" and number "3" give "X #3".
            val issue = series?.let { s -> number?.let { n -> "$s #$n" } ?: s }
            return when {
                issue != null && title != null -> "$issue - $title"
                else -> issue ?: title
            }
        }
}
