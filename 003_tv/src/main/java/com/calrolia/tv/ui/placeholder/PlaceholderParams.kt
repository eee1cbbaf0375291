/*
 * Holds the already-resolved inputs for one placeholder scene, which a PlaceholderScene keeps as
 * its params alongside its brushes and placed text. Because the interface is sealed, a when over
 * its variants can be exhaustive without an else branch.
 */
package com.calrolia.tv.ui.placeholder

/** Pre-resolved geometry, RNG seeds, and formatted strings for a scene. */
sealed interface PlaceholderParams {
    class KeyArt(
        val palette: KeyArtPalette,
        val templateIndex: Int,
        val flip: Boolean,
        val spec: TemplateSpec,
        val displayTitle: String,
    ) : PlaceholderParams

    class Quiet(
        val palette: QuietPalette,
        val monogram: Boolean,
        val initial: String,
        val glyph: QuietGlyph,
        val displayName: String,
    ) : PlaceholderParams

    /**
     * Unlike KeyArt and Quiet, this variant carries no palette, only raw numbers and a
     * preformatted duration string.
     */
    class Preview(
        val blob1XF: Float, val blob1YF: Float, val horizonF: Float,
        val tiltDeg: Float, val cornerLeft: Boolean,
        val blob1RxVb: Float, val blob1RyVb: Float,
        val blob2YF: Float,
        val blob2RxVb: Float, val blob2RyVb: Float,
        val cornerYF: Float, val cornerRVb: Float,
        val duration: String, val noiseSeed: Int,
    ) : PlaceholderParams
}
