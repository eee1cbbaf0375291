package com.calrolia.tv.player

/**
 * Byte-format tables for downloaded audio. Two concerns in one object:
 *  - choosing the MIME type for a reported container name — [forContainer];
 *  - bucketing a MIME type into a coarse container family — [familyOf].
 *
 * Unknown input gives null on both sides.
 */
object AudioMimeTypes {
    /**
     * Each constant is both a forContainer result and a BY_MIME key, so familyOfContainer resolves
     * every mapped container; for example, "opus" resolves to OGG.
     */
    const val MPEG = "audio/mpeg"
    const val FLAC = "audio/flac"
    const val MP4  = "audio/mp4"
    /**
     * "aac" and "adts" map here and land in the ADTS family, while "m4a" maps to MP4 instead.
     */
    const val AAC  = "audio/aac"
    const val OGG  = "audio/ogg"
    const val WAV  = "audio/wav"
    const val WEBM = "audio/webm"

    // Normalized container (lowercase, no leading dot) → MIME. MP2 shares the MPEG-audio MIME.
    private val BY_CONTAINER: Map<String, String> = mapOf(
        "mp3" to MPEG, "mpeg" to MPEG, "mp2" to MPEG,
        "flac" to FLAC,
        "m4a" to MP4, "m4b" to MP4, "mp4" to MP4,
        "aac" to AAC, "adts" to AAC,
        "ogg" to OGG, "oga" to OGG, "opus" to OGG,
        "wav" to WAV, "wave" to WAV,
        "webma" to WEBM, "webm" to WEBM,
    )

    // MIME (lowercased, parameters stripped) → coarse container family, including common aliases.
    // Anything unlisted maps to null.
    private val BY_MIME: Map<String, AudioContainerFamily> = mapOf(
        "audio/mpeg" to AudioContainerFamily.MP3,
        "audio/mp3" to AudioContainerFamily.MP3,
        "audio/x-mpeg" to AudioContainerFamily.MP3,
        "audio/flac" to AudioContainerFamily.FLAC,
        "audio/x-flac" to AudioContainerFamily.FLAC,
        "audio/mp4" to AudioContainerFamily.MP4,
        "audio/m4a" to AudioContainerFamily.MP4,
        "audio/x-m4a" to AudioContainerFamily.MP4,
        "audio/aac" to AudioContainerFamily.ADTS,
        "audio/aacp" to AudioContainerFamily.ADTS,
        "audio/ogg" to AudioContainerFamily.OGG,
        "audio/opus" to AudioContainerFamily.OGG,
        "audio/vorbis" to AudioContainerFamily.OGG,
        "audio/wav" to AudioContainerFamily.WAV,
        "audio/x-wav" to AudioContainerFamily.WAV,
        "audio/wave" to AudioContainerFamily.WAV,
        "audio/vnd.wave" to AudioContainerFamily.WAV,
        "audio/webm" to AudioContainerFamily.WEBM,
        "audio/x-matroska" to AudioContainerFamily.WEBM,
    )

    /**
     * The MIME type for a downloaded [container], or null when it can't be mapped.
     */
    fun forContainer(container: String?): String? =
        BY_CONTAINER[normalize(container) ?: return null]

    /**
     * The coarse container family a MIME resolves to, or null when it doesn't identify one.
     * Parameters after ';' are ignored.
     */
    fun familyOf(mimeType: String?): AudioContainerFamily? =
        BY_MIME[mimeType?.trim()?.lowercase()?.substringBefore(';')?.trim().orEmpty()]

    /** Convenience: the family for a [container], going through [forContainer] first. */
    fun familyOfContainer(container: String?): AudioContainerFamily? = familyOf(forContainer(container))

    /**
     * This gives null for null, blank or a bare dot. For example, " .FLAC, 16-bit " becomes
     * "flac".
     */
    private fun normalize(container: String?): String? {
        // orEmpty sends null and blank input to the same early return.
        val c = container?.trim()?.lowercase().orEmpty()
        // Input such as "," or "." gets past this check but still ends up empty and becomes null
        // through ifEmpty.
        if (c.isEmpty()) return null
        // A leading dot is tolerated; trailing codec detail after a comma is ignored.
        return c.substringBefore(',').trim().removePrefix(".").ifEmpty { null }
    }
}
