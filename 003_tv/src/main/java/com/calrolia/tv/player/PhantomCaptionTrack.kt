package com.calrolia.tv.player

/**
 * Filters out closed-caption tracks that are advertised but carry nothing identifying.
 *
 * A CEA-608/708 track with no label and no language tag (or the "und", undetermined, tag) is treated
 * as a phantom rather than a real captioning track worth showing.
 */
object PhantomCaptionTrack {
    const val CEA608 = "application/cea-608"
    const val CEA708 = "application/cea-708"

    /**
     * @param mimeType the track's sample MIME type.
     * @param label the track's human-readable label if one exists, or null/blank if none.
     * @param language the language code declared for this track (may be blank).
     * @return true if this track matches the phantom signature.
     */
    fun isPhantom(mimeType: String?, label: String?, language: String?): Boolean {
        // The MIME type is trimmed and lowercased before matching, so " Application/CEA-608" still
        // counts. A null type matches neither constant and is never a phantom.
        if (mimeType?.trim()?.lowercase() !in setOf(CEA608, CEA708)) return false
        if (!label.isNullOrBlank()) return false
        val lang = language?.trim()
        // Trimming turns a whitespace-only tag into empty, which counts as missing. "UND" matches
        // in any case.
        return lang.isNullOrEmpty() || lang.equals("und", ignoreCase = true)
    }
}
