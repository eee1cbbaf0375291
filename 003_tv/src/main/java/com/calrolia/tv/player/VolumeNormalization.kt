package com.calrolia.tv.player

import kotlin.math.pow

/**
 * Loudness tag (dB) -> linear gain.
 *
 * Converts an item's loudness gain to a linear amplitude multiplier, capping
 * the gain at 0 dB so the multiplier never exceeds 1.0 and cannot clip.
 */
object VolumeNormalization {

    /** No normalisation: the multiplier is exactly 1, so applying it is a no-op. */
    const val UNITY = 1f

    /**
     * Highest gain allowed, in dB. At zero the gain can only cut, never boost.
     */
    const val MAX_BOOST_DB = 0f

    /**
     * Which gain to prefer when more than one is present.
     *
     *   Album -- the release's gain, falling back to the track's.
     *   Loose -- the track's own gain.
     */
    enum class GainContext {
        Album,
        Loose,
    }

    /**
     * Resolve the dB to apply to a single item.
     *
     * @param enabled    The master switch. False means no gain at all.
     * @param trackDb    The item's own loudness tag, in dB.
     * @param albumDb    The release's loudness tag, if known.
     * @param context    Which of the two to prefer.
     * @return the gain in dB, or null when there is none or it is not finite.
     */
    fun gainDb(
        enabled: Boolean,
        trackDb: Float?,
        albumDb: Float?,
        context: GainContext,
    ): Float? {
        if (!enabled) return null
        val chosen = when (context) {
            // Album tag first, track tag as fallback.
            GainContext.Album -> albumDb ?: trackDb
            // Loose ignores albumDb even when it is present, so a missing track tag gives null.
            GainContext.Loose -> trackDb
        } ?: return null
        // NaN or infinite tags give null, so linearGain falls back to UNITY instead of a NaN
        // multiplier.
        return chosen.takeIf { it.isFinite() }
    }

    /**
     * Resolve the linear multiplier for a single item.
     *
     * Returns exactly [UNITY] whenever normalisation is off, the item is untagged,
     * or the cap leaves no cut to apply. Positive gains are capped at [MAX_BOOST_DB].
     */
    fun linearGain(
        enabled: Boolean,
        trackDb: Float?,
        albumDb: Float?,
        context: GainContext,
    ): Float {
        val db = gainDb(enabled, trackDb, albumDb, context) ?: return UNITY
        // A positive gain would boost. Capping at 0 dB keeps the multiplier at or below 1.
        val capped = if (db > MAX_BOOST_DB) MAX_BOOST_DB else db
        // Reached for 0 dB and for every capped boost.
        if (capped == MAX_BOOST_DB) return UNITY // nothing left to apply
        // Example: -6 dB gives 10^-0.3, about 0.501, and -20 dB gives 0.1.
        return dbToLinear(capped)
    }

    /**
     * 10^(dB/20).
     */
    fun dbToLinear(db: Float): Float = 10.0.pow(db / 20.0).toFloat()

    /**
     * Linear multiplier for an item, choosing the context from the tags it has.
     */
    fun linearGainForItem(
        enabled: Boolean,
        trackDb: Float?,
        albumDb: Float?,
    ): Float = linearGain(
        enabled = enabled,
        trackDb = trackDb,
        albumDb = albumDb,
        // Album context when an album tag is present, Loose otherwise.
        context = if (albumDb != null) GainContext.Album else GainContext.Loose,
    )
}
