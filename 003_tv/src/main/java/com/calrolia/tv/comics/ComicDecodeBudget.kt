package com.calrolia.tv.comics

/**
 * The comic decode memory policy: one named object holding the
 * decode size targets and the sampling arithmetic.
 */
object ComicDecodeBudget {
    /** Grid poster tile target (display px, 2:3). */
    const val TILE_WIDTH_PX = 384
    const val TILE_HEIGHT_PX = 576

    /** Poster target (display px, 2:3). */
    const val POSTER_WIDTH_PX = 768
    const val POSTER_HEIGHT_PX = 1152

    /** Default page decode size. */
    const val PAGE_FALLBACK_WIDTH_PX = 1920
    /**
     * Landscape 16:9, unlike the 2:3 tile and poster targets.
     */
    const val PAGE_FALLBACK_HEIGHT_PX = 1080

    /** Bytes per decoded pixel (RGBA_8888). */
    const val BYTES_PER_PIXEL = 4

    /**
     * Power-of-two sample factor that downsamples toward the target.
     * [fill] = true takes the smaller of the two axis factors, [fill] =
     * false the larger. Non-positive inputs fall back to 1, and the
     * result is never below 1 (never upscale).
     */
    fun sampleSize(sourceWidth: Int, sourceHeight: Int, targetWidth: Int, targetHeight: Int, fill: Boolean = true): Int {
        if (sourceWidth <= 0 || sourceHeight <= 0 || targetWidth <= 0 || targetHeight <= 0) return 1
        // Integer division floors, e.g. 2000x3000 toward 384x576 gives 5 and 5, so 4 and 4,
        // decoding to 500x750.
        val byWidth = highestPowerOfTwoAtMost(sourceWidth / targetWidth)
        val byHeight = highestPowerOfTwoAtMost(sourceHeight / targetHeight)
        // The smaller factor keeps both decoded sides at or above the target, while the larger one
        // may drop one side below it.
        val sample = if (fill) minOf(byWidth, byHeight) else maxOf(byWidth, byHeight)
        return sample.coerceAtLeast(1)
    }

    /** sampledWidth(1000, 2) = 500 — the decoded width a factor yields. */
    fun sampledWidth(sourceWidth: Int, sampleSize: Int): Int = (sourceWidth / sampleSize.coerceAtLeast(1)).coerceAtLeast(1)
    /**
     * Same floor of 1 px as sampledWidth, so decodedBytes is never zero for valid input.
     */
    fun sampledHeight(sourceHeight: Int, sampleSize: Int): Int = (sourceHeight / sampleSize.coerceAtLeast(1)).coerceAtLeast(1)

    /** RGBA_8888 decoded size the factor implies. */
    fun decodedBytes(sourceWidth: Int, sourceHeight: Int, sampleSize: Int): Long =
        sampledWidth(sourceWidth, sampleSize).toLong() * sampledHeight(sourceHeight, sampleSize) * BYTES_PER_PIXEL

    /**
     * Largest power of two not above value, e.g. 5 gives 4, and 0 gives 1.
     */
    private fun highestPowerOfTwoAtMost(value: Int): Int {
        if (value < 1) return 1
        var result = 1
        while (result * 2 <= value) result *= 2
        return result
    }
}
