package com.calrolia.tv.player

/**
 * A single subtitle search result, boiled down to what the picker shows.
 *
 * [id] is the lookup key needed to fetch the file; it is never shown.
 */
data class SubtitleOption(
    val id: String,
    val name: String?,
    val providerName: String?,
    /** The subtitle is the best match for this exact file. */
    val isHashMatch: Boolean,
    val hearingImpaired: Boolean,
    val forced: Boolean,
    val machineTranslated: Boolean,
    val downloads: Int?,
    /** Used for ordering only. */
    val rating: Float?,
) {
    /**
     * What the picker shows for this row: the trimmed name, cut short with an
     * ellipsis when it is too long, or a generic label when there is no name.
     */
    fun label(): String {
        val trimmed = name?.trim().orEmpty()
        // A null, empty or whitespace-only name all fall back to the generic label.
        if (trimmed.isEmpty()) return "Subtitle track"
        return if (trimmed.length <= MAX_LABEL) {
            trimmed
        } else {
            // One character is kept back for the ellipsis, so the label never exceeds MAX_LABEL. A
            // 70-character name becomes 63 characters plus the ellipsis, 64 in all. trimEnd stops
            // a space from sitting before the ellipsis.
            trimmed.take(MAX_LABEL - 1).trimEnd() + "\u2026"
        }
    }

    /**
     * One line of facts about the subtitle: whether it matches this exact file,
     * whether it is forced, for the hard of hearing or machine translated, and
     * how often it was downloaded. Null when there is nothing to say.
     */
    fun detail(): String? =
        buildList {
            if (isHashMatch) add("Best match for your file")
            if (forced) add("Forced (signs and songs)")
            if (hearingImpaired) add("For the hard of hearing")
            if (machineTranslated) add("Machine translated")
            // Missing or zero download counts add nothing to the line.
            downloads?.takeIf { it > 0 }?.let { add("${groupDigits(it)} downloads") }
        }.takeIf { it.isNotEmpty() }?.joinToString(" - ")

    companion object {
        // Longest label shown before it is cut short.
        private const val MAX_LABEL = 64

        /** Comma-grouped by hand. */
        internal fun groupDigits(value: Int): String {
            // Negative values also return here, ungrouped. detail only passes counts above zero.
            if (value < 1000) return value.toString()
            val digits = value.toString()
            val out = StringBuilder()
            for (i in digits.indices) {
                // A comma goes before each digit whose remaining count, itself included, is a
                // multiple of three: 1234567 gives "1,234,567".
                if (i > 0 && (digits.length - i) % 3 == 0) out.append(',')
                out.append(digits[i])
            }
            return out.toString()
        }

        /**
         * Order for the one-tap path, where the first result is the one used.
         *
         * Hash matches first, then most downloads, then highest rating, with the
         * label as the last tie-breaker. Missing downloads and ratings count as 0.
         */
        fun oneTapOrder(options: List<SubtitleOption>): List<SubtitleOption> =
            options.sortedWith(
                compareByDescending<SubtitleOption> { it.isHashMatch }
                    .thenByDescending { it.downloads ?: 0 }
                    .thenByDescending { it.rating ?: 0f }
                    .thenBy { it.label() },
            )
    }
}
