package com.calrolia.tv.player

/**
 * The languages the subtitle menu will go and find, and the names it puts in front of the
 * person.
 */
object SubtitleLanguages {

    /** The language used when a code is not one here. */
    const val DEFAULT = "eng"

    /** Code and name, in the order the remote steps through them. */
    val CHOICES = listOf(
        "eng" to "English",
        "spa" to "Spanish",
        "fre" to "French",
        "ger" to "German",
        "ita" to "Italian",
        "por" to "Portuguese",
        "dut" to "Dutch",
        "pol" to "Polish",
        "rus" to "Russian",
        "jpn" to "Japanese",
        "kor" to "Korean",
        "chi" to "Chinese",
    )

    /** The name to print in front of somebody, or the code if it is not one here. */
    fun label(code: String): String =
        CHOICES.firstOrNull { it.first.equals(code, ignoreCase = true) }?.second ?: code

    /** The language after this one, wrapping round. Anything unknown reads as the first. */
    fun next(code: String): String {
        // An unknown code gives -1 here, so the next step lands on index 0, "eng".
        val at = CHOICES.indexOfFirst { it.first.equals(code, ignoreCase = true) }
        // This wraps round: "chi" is at index 11, and (11 + 1) % 12 gives 0, back to "eng".
        return CHOICES[(at + 1) % CHOICES.size].first
    }

    /** This code if it is one we offer, and English if it is not. */
    fun sanitize(code: String?): String =
        CHOICES.firstOrNull { it.first.equals(code, ignoreCase = true) }?.first ?: DEFAULT
}
