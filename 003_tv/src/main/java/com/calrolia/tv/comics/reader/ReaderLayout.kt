package com.calrolia.tv.comics.reader

/**
 * Sizing for the reader's overlays and grid, as pure functions of the
 * viewport width.
 */
object ReaderLayout {
    /** The width at which scale = 1f. */
    const val REFERENCE_WIDTH_DP = 1920f

    /**
     * The floor keeps the copy legible on a very small window; the
     * ceiling keeps it proportionate on a very large panel.
     */
    const val MIN_SCALE = 0.25f
    /**
     * Example: 960 dp gives 0.5; 240 dp gives 0.125, raised to 0.25; 4800 dp gives 2.5, capped at
     * 2.0.
     */
    const val MAX_SCALE = 2.0f

    /** Grid columns on a TV. */
    const val TV_COLUMNS = 6

    /** From this width on a phone uses [PHONE_LANDSCAPE_COLUMNS]. */
    const val PHONE_WIDE_DP = 600f

    /** Grid columns on a phone narrower than [PHONE_WIDE_DP]. */
    const val PHONE_PORTRAIT_COLUMNS = 3

    /** Grid columns on a phone at least [PHONE_WIDE_DP] wide. */
    const val PHONE_LANDSCAPE_COLUMNS = 5

    /** The width at which the phone scale would be 1f, before clamping. */
    const val PHONE_REFERENCE_WIDTH_DP = 800f
    /**
     * Example: 480 dp gives 0.6; 320 dp gives 0.4, raised to 0.45.
     */
    const val PHONE_MIN_SCALE = 0.45f
    /**
     * From 560 dp on the phone scale stays at 0.7, so it never reaches 1f.
     */
    const val PHONE_MAX_SCALE = 0.7f

    /**
     * Clamped ratio of an available width to [REFERENCE_WIDTH_DP].
     */
    fun referencedScale(widthDp: Float): Float =
        (widthDp / REFERENCE_WIDTH_DP).coerceIn(MIN_SCALE, MAX_SCALE)

    /**
     * Grid columns on a phone of the given width.
     */
    fun phoneColumns(widthDp: Float): Int =
        if (widthDp >= PHONE_WIDE_DP) PHONE_LANDSCAPE_COLUMNS else PHONE_PORTRAIT_COLUMNS

    /**
     * Clamped ratio of a phone width to [PHONE_REFERENCE_WIDTH_DP].
     */
    fun phoneScale(widthDp: Float): Float =
        (widthDp / PHONE_REFERENCE_WIDTH_DP).coerceIn(PHONE_MIN_SCALE, PHONE_MAX_SCALE)
}
