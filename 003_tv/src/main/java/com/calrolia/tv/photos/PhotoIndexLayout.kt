package com.calrolia.tv.photos

/**
 * Column policy for the photo index.
 */
object PhotoIndexLayout {
    /** The TV photo-grid column count. */
    const val TV_COLUMNS: Int = 5

    /** Phone width (dp) at which the index widens from 2 to 4 columns (landscape). */
    const val PHONE_WIDE_DP: Float = 600f

    /**
     * At exactly 600 dp the index already gets 4 columns; 599 dp still gets 2.
     */
    const val PHONE_PORTRAIT_COLUMNS: Int = 2
    const val PHONE_LANDSCAPE_COLUMNS: Int = 4

    /** Phone/tablet columns: 2-up portrait, 4-up landscape. */
    fun phoneColumns(widthDp: Float): Int =
        if (widthDp >= PHONE_WIDE_DP) PHONE_LANDSCAPE_COLUMNS else PHONE_PORTRAIT_COLUMNS
}
