package com.calrolia.tv.player

/**
 * Pure scalar layout metrics for the Now-Playing dashboard, kept free of
 * framework types so they can be unit-tested.
 *
 * [rowWidth] is the summed width of the control row; [rowFits] tells whether
 * it fits into [columnWidth].
 */
data class NowPlayingMetrics(
    val scale: Float,
    val artSide: Float,
    val columnWidth: Float,
    val glyph: Float,
    val primary: Float,
    val gap: Float,
    val controlCount: Int,
) {
    /**
     * Recomputed via controlRowWidth on every read rather than stored.
     */
    val rowWidth: Float
        get() = controlRowWidth(controlCount, glyph, primary, gap)

    /**
     * A row exactly as wide as the column counts as fitting.
     */
    val rowFits: Boolean
        get() = rowWidth <= columnWidth
}
