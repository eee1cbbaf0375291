package com.calrolia.tv.player

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.calrolia.tv.ui.placeholder.PlaceholderArt
import com.calrolia.tv.ui.placeholder.PlaceholderKind

private const val SEEK_STEP_MS = 10_000L

// Now-playing screen layout, expressed in design units for a 1920×1080
// surface. [nowPlayingMetrics] maps the measured viewport onto these units
// and derives the artwork side, the text column and the transport row sizes:
//   - artwork is a square beside the column, bounded by the padded height
//     and by the width the transport row leaves over
//   - the transport row has 6 controls: shuffle / previous / play-pause /
//     stop / next / repeat, shrunk uniformly when it would not fit the column
internal enum class Control { Shuffle, Previous, PlayPause, Stop, Next, Repeat }

internal fun press(
    which: Control,
    actions: NowPlayingActions,
) {
    when (which) {
        Control.Shuffle -> actions.onToggleShuffle()
        Control.Previous -> actions.onPrevious()
        Control.PlayPause -> actions.onPlayPause()
        // Stop ends playback and then leaves the screen.
        Control.Stop -> { actions.onStop(); actions.onBack() }
        Control.Next -> actions.onNext()
        Control.Repeat -> actions.onCycleRepeat()
    }
}

private val White = Color(0xFFFFFFFF)
private val Crimson = Color(0xFFC8102E)

private val Dim = Color(0xCCC5C5C5)
private val Idle = Color(0x66C5C5C5)
private val Plate = Color(0xFF0A0B0D)
private val ArtFallback = Color(0xFF181818)

private const val DESIGN_WIDTH = 1920f

private const val DESIGN_HEIGHT = 1080f

private const val SCREEN_PAD_H = 144f

private const val SCREEN_PAD_V = 112f

private const val ART_GAP = 112f

/** Title font size. */
internal const val TITLE_SP = 88f

/** Title line-height as a multiple of the title font size. */
internal const val TITLE_LINE_RATIO = 1.12f

/** Title line cap. */
internal const val TITLE_MAX_LINES = 1

/** Transport row lengths before any fitting to the column. */
internal const val CONTROL_GLYPH = 104f
internal const val CONTROL_PRIMARY = 144f

internal const val CONTROL_GAP = 44f

/** Chip layout lengths. */
internal const val CHIP_PAD_H = 16f

internal const val CHIP_RING = 40f

internal const val CHIP_ART_GAP = 14f

internal const val CHIP_TEXT_WIDTH = 300f

/**
 * 88 sp gives 98.56 sp.
 */
internal fun titleLineHeightSp(fontSizeSp: Float): Float = fontSizeSp * TITLE_LINE_RATIO

internal fun controlRowWidth(
    controlCount: Int,
    glyph: Float = CONTROL_GLYPH,
    primary: Float = CONTROL_PRIMARY,
    gap: Float = CONTROL_GAP,
): Float {
    val rest = controlCount - 1
    // Only the primary slot is larger, and each other control adds one gap before it. With 6
    // controls: 144 + 5·104 + 5·44 = 884.
    return primary + rest * glyph + rest * gap
}

internal fun nowPlayingMetrics(
    viewportWidthDp: Float,
    viewportHeightDp: Float,
    controlCount: Int = Control.entries.size,
): NowPlayingMetrics {
    // One scale factor maps the viewport onto the 1920-wide design units.
    val scale = if (viewportWidthDp > 0f) viewportWidthDp / DESIGN_WIDTH else 1f
    /**
     * Height is converted with the width's scale, so a non-16:9 viewport changes only the vertical
     * room. A zero or negative height falls back to 1080.
     */
    val viewportH = if (viewportHeightDp > 0f && scale > 0f) viewportHeightDp / scale else DESIGN_HEIGHT
    val availableHeight = viewportH - 2 * SCREEN_PAD_V
    /**
     * 1920 − 2·144 − 112 = 1520 units, shared by the art and the column.
     */
    val availableWidth = DESIGN_WIDTH - 2 * SCREEN_PAD_H - ART_GAP
    // The art square takes the padded height, but never the width the
    // unshrunk transport row needs.
    val glyphWidth = controlRowWidth(controlCount)
    /**
     * At a height of 1080 with 6 controls, this is min(856, 1520 − 884) = 636. That leaves a
     * column of exactly 884, so the row fits unshrunk.
     */
    val artSide = minOf(availableHeight, availableWidth - glyphWidth).coerceAtLeast(0f)
    // The column takes whatever width the art leaves.
    val column = (availableWidth - artSide).coerceAtLeast(0f)
    // Shrink the row uniformly (with a small margin) when it is wider than the column.
    val squared =
        if (glyphWidth > column) (column / glyphWidth).coerceAtLeast(0f) * 0.999f else 1f
    /**
     * Shrinking happens only when the row is wider than the whole 1520. The art then drops to 0,
     * and the column is still narrower than the row.
     */
    return NowPlayingMetrics(
        scale = scale,
        artSide = artSide,
        columnWidth = column,
        glyph = CONTROL_GLYPH * squared,
        primary = CONTROL_PRIMARY * squared,
        gap = CONTROL_GAP * squared,
        controlCount = controlCount,
    )
}

/**
 * The track's artwork: the server's image at [artUrl], else placeholder key art drawn from
 * [title], on the dark art plate with corners that follow [scale].
 */
@Composable
internal fun AlbumArt(
    artUrl: String?,
    title: String,
    scale: Float,
    modifier: Modifier = Modifier,
) {
    Box(modifier.clip(RoundedCornerShape((12f * scale).dp)).background(ArtFallback)) {
        if (artUrl.isNullOrBlank()) {
            PlaceholderArt(title = title, kind = PlaceholderKind.KEY_ART, modifier = Modifier.fillMaxSize())
        } else {
            AsyncImage(
                model = artUrl,
                contentDescription = title,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
    }
}

/**
 * The scrub bar under the title: progress of [positionMs] through [durationMs], its thumb
 * grown while [seeking]. A tap or a drag reports the fraction of the track under the pointer
 * through [onSeek].
 */
@Composable
internal fun ScrubBar(
    positionMs: Long,
    durationMs: Long,
    seeking: Boolean,
    scale: Float,
    onSeek: (Float) -> Unit,
) {
    val fraction = if (durationMs > 0L) (positionMs.toFloat() / durationMs).coerceIn(0f, 1f) else 0f
    Box(
        Modifier
            .fillMaxWidth()
            .height((56f * scale).dp)
            .trackFractionInput(onSeek),
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.fillMaxWidth().height((10f * scale).dp)) {
            drawScrubTrack(fraction, seeking, scale)
        }
    }
}
