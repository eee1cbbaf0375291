package com.calrolia.tv.ui.placeholder

/**
 * Plain data carrying everything a placeholder cover needs, computed up front so nothing is rolled per frame.
 * The render functions draw purely from this.
 */
sealed interface PlaceholderParams {
    /**
     * Quiet cover: a two-stop wash with one doodle glyph in the palette's ink, plus a centered
     * initial only when `monogram` is set. Both choices are fixed here, so the cover never changes
     * between frames.
     */
    class Quiet(
        // Background wash and ink colors.
        val palette: QuietPalette,
        // When true, `initial` is drawn as a single centered letterform.
        val monogram: Boolean,
        // The monogram letter; empty when no monogram is drawn.
        val initial: String,
        // The single doodle glyph drawn on the cover.
        val glyph: QuietGlyph,
        val displayName: String,
    ) : PlaceholderParams

    /**
     * Personal preview cover: two blobs, a horizon, a tilted corner stripe, grain and a small duration label.
     * Names ending in `F` are fractions of the cover; names ending in `Vb` are viewBox units.
     */
    class Preview(
        // Blob 1 position.
        val blob1XF: Float,
        val blob1YF: Float,
        // Horizon height shared by blob 2 and the sheen.
        val horizonF: Float,
        // Tilt angle in degrees.
        val tiltDeg: Float,
        // Which side the corner stripe sits on.
        val cornerLeft: Boolean,
        // Blob 1 radii.
        val blob1RxVb: Float,
        val blob1RyVb: Float,
        // Blob 2 vertical position.
        val blob2YF: Float,
        // Blob 2 radii.
        val blob2RxVb: Float,
        val blob2RyVb: Float,
        // Corner stripe vertical position.
        val cornerYF: Float,
        // Corner stripe radius.
        val cornerRVb: Float,
        // Formatted duration label.
        val duration: String,
        // Seed for the grain noise.
        val noiseSeed: Int,
    ) : PlaceholderParams

    /**
     * Key-art cover: a palette, a chosen template that may be mirrored, and the title as shown.
     * `templateIndex` and `flip` are picked once up front, so every frame draws the same layout.
     */
    class KeyArt(
        val palette: KeyArtPalette,
        // Which template is used.
        val templateIndex: Int,
        // Whether the template is mirrored.
        val flip: Boolean,
        val spec: TemplateSpec,
        // Title as shown on the cover.
        val displayTitle: String,
    ) : PlaceholderParams
}
