package com.calrolia.tv.photos

/**
 * Decode size caps for photos in the viewer: a smaller prefetch tier for
 * neighboring slides and a larger full tier for the shown slide.
 */
object PhotoDecodeBudget {
    /** Decode width for the prefetch tier. */
    const val PREFETCH_WIDTH_PX: Int = 960

    /** Decode height for the prefetch tier. */
    const val PREFETCH_HEIGHT_PX: Int = 960

    /** Decode width for the full tier. */
    const val FULL_WIDTH_PX: Int = 1920

    /** Decode height for the full tier. */
    const val FULL_HEIGHT_PX: Int = 1920
}
