package com.calrolia.tv.data

/**
 * Which bitrate the away-ladder carries into a fresh load, and whether an arriving bitrate is
 * really lower than the one carried.
 *
 * A non-positive source bitrate counts as unknown. A transcode with a cap carries the lower of
 * the cap and the source, or the cap alone when the source is unknown; otherwise the source
 * is carried.
 */
object AwayStep {

    fun carriedBps(
        isTranscode: Boolean,
        capBps: Long?,
        sourceBps: Long?,
    ): Long? {
        val source = sourceBps?.takeIf { it > 0 }
        return when {
            // Cap 3_000_000 with source 8_000_000 carries 3_000_000; a source of 0 or null carries
            // the cap alone. Without transcode, the cap is ignored.
            isTranscode && capBps != null -> source?.let { minOf(capBps, it) } ?: capBps
            else -> source
        }
    }

    /**
     * Did a session really run below the bitrate it was carried at? A missing answer on
     * either side is no evidence, so the step does not fire on it.
     */
    fun reallyLower(fromBps: Long?, nowBps: Long?): Boolean =
        fromBps != null && nowBps != null && nowBps < fromBps
}
