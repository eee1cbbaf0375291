/*
 * Renders the rows of a TV music library list: a track row, a folder row and a ".." back row, each
 * built on one shared focusable frame. The frame keeps each row's focus flag and passes it to the
 * row's content lambda, which then switches its text and glyphs to White. Every size is a dp or sp
 * constant multiplied by the caller's scale, so scale 1.5 turns a 64dp row into 96dp and a 32sp
 * title into 48sp. The glyphs are paths placed at fractions of their canvas, so they resize along
 * with their canvas.
 */
package com.calrolia.tv.library

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calrolia.tv.designsystem.hoverFocus
import com.calrolia.tv.model.MediaCard

// Point sizes available to the TV layout.
val TV_TYPE_LADDER = listOf(18f, 20f, 22f, 24f, 26f, 28f, 32f, 36f, 38f, 40f, 52f, 60f)

// Row text point sizes, each a rung on TV_TYPE_LADDER; multiplied by the screen scale.
const val ROW_TITLE_SP = 32f
/**
 * The duration and breadcrumb share the 28 rung, which keeps them one step below the 32 title.
 */
const val ROW_DURATION_SP = 28f
const val ROW_CRUMB_SP = 28f

// Maximum breadcrumb width in dp before scaling.
const val ROW_CRUMB_MAX_W = 420f

// Smaller title / duration sizes, also rungs on TV_TYPE_LADDER.
const val ROW_TITLE_SP_VC21 = 26f
/**
 * These sit two ladder rungs below ROW_TITLE_SP and ROW_DURATION_SP, so 32 becomes 26 and 28
 * becomes 24.
 */
const val ROW_DURATION_SP_VC21 = 24f

// Row height in dp before scaling.
const val MUSIC_ROW_HEIGHT = 64f

// Width of the leading glyph column in dp before scaling.
private const val MARKER_GUTTER = 46f

/** A track row: play marker, title and duration. */
@Composable
fun MusicTrackRow(
    card: MediaCard,
    playing: Boolean,
    onOpen: () -> Unit,
    font: FontFamily,
    scale: Float,
    modifier: Modifier = Modifier
) {
    // The content lambda gets the frame's focus flag. Focus takes priority over playing, so a
    // focused playing track shows a White title rather than a Crimson one.
    RowFrame(onOpen = onOpen, scale = scale, modifier = modifier) { focused ->
        PlayMarker(playing = playing, scale = scale)
        // The weight of 1 lets the title take all space the duration leaves. Long titles are cut
        // to one ellipsized line, so the duration always stays visible at the right edge.
        Text(
            text = card.displayLabel,
            modifier = Modifier.weight(1f).padding(end = (24f * scale).dp),
            color = if (focused) White else if (playing) Crimson else Dark1,
            fontSize = (ROW_TITLE_SP * scale).sp,
            fontFamily = font,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        // A card with no music data is shown with a duration of 0 milliseconds.
        Text(
            text = MusicList.duration(card.music?.durationMs ?: 0L),
            modifier = Modifier.padding(end = (28f * scale).dp),
            color = if (focused) White else Dark2,
            fontSize = (ROW_DURATION_SP * scale).sp,
            fontFamily = font,
            maxLines = 1,
        )
    }
}

/** A folder row: folder glyph, title and an optional parent-folder breadcrumb. */
@Composable
fun MusicFolderRow(
    card: MediaCard,
    onOpen: () -> Unit,
    font: FontFamily,
    scale: Float,
    modifier: Modifier = Modifier
) {
    // This is computed once per composition, outside the frame, and a null result hides the
    // breadcrumb entirely.
    val crumb = MusicLabel.parentCrumb(card)
    RowFrame(onOpen = onOpen, scale = scale, modifier = modifier) { focused ->
        Box(Modifier.width((MARKER_GUTTER * scale).dp), contentAlignment = Alignment.Center) {
            // The 26dp canvas is centred in the MARKER_GUTTER-wide box, so the folder glyph lines
            // up with the track rows' play markers.
            Canvas(Modifier.size((26f * scale).dp)) {
                drawFolderGlyph(if (focused) White else Dark3)
            }
        }
        Text(
            text = card.displayLabel,
            modifier = Modifier.weight(1f).padding(end = (24f * scale).dp),
            color = if (focused) White else Dark1,
            fontSize = (ROW_TITLE_SP * scale).sp,
            fontFamily = font,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        // Width-clamped breadcrumb, shown only when the folder has a parent crumb.
        if (crumb != null) {
            // With scale 1.5 the breadcrumb is capped at 630dp wide, and longer crumbs are
            // ellipsized. The title's weight then absorbs whatever width remains.
            Text(
                text = crumb,
                modifier = Modifier
                    .widthIn(max = (ROW_CRUMB_MAX_W * scale).dp)
                    .padding(end = (28f * scale).dp),
                color = if (focused) White else Dark2,
                fontSize = (ROW_CRUMB_SP * scale).sp,
                fontFamily = font,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}

/** The ".." row that navigates to the parent folder. */
@Composable
fun MusicBackRow(onBack: () -> Unit, font: FontFamily, scale: Float, modifier: Modifier = Modifier) {
    RowFrame(onOpen = onBack, scale = scale, modifier = modifier) { focused ->
        Box(Modifier.width((MARKER_GUTTER * scale).dp), contentAlignment = Alignment.Center) {
            Canvas(Modifier.size((26f * scale).dp)) {
                drawBackGlyph(if (focused) White else Dark3)
            }
        }
        // There is no ellipsis or end padding here, because ".." always fits.
        Text("..", modifier = Modifier.weight(1f),
            color = if (focused) White else Dark1, fontSize = (ROW_TITLE_SP * scale).sp, fontFamily = font,
            maxLines = 1)
    }
}

/** Leading column that shows a play triangle while the track is playing. */
@Composable
private fun PlayMarker(playing: Boolean, scale: Float) {
    // The empty box is kept even when not playing, so titles in track rows start at the same x as
    // in folder and back rows.
    Box(Modifier.width((MARKER_GUTTER * scale).dp), contentAlignment = Alignment.Center) {
        if (playing) Canvas(Modifier.size((24f * scale).dp)) { drawPlayMarker(Crimson) }
    }
}

/** Focusable, clickable row container with a gradient highlight while focused. */
@Composable
private fun RowFrame(
    onOpen: () -> Unit,
    scale: Float,
    modifier: Modifier = Modifier,
    content: @Composable RowScope.(focused: Boolean) -> Unit
) {
    // With no visual indication on the clickable, the focus gradient is the only feedback.
    val interactive = remember { MutableInteractionSource() }
    // This state is written only by onFocusChanged and drives both the highlight and the content
    // colours.
    var focused by remember { mutableStateOf(false) }
    val requestFocus = remember { FocusRequester() }
    // The requester is attached before hoverFocus, which receives that same requester. The clip
    // comes last in the chain, so the gradient and the row contents are drawn with rounded 4dp
    // corners.
    Box(
        modifier
            .fillMaxWidth()
            .height((MUSIC_ROW_HEIGHT * scale).dp)
            .focusRequester(requestFocus).hoverFocus(requestFocus)
            .onFocusChanged { focused = it.isFocused }
            .clickable(interactionSource = interactive, indication = null, onClick = { onOpen() })
            .clip(RoundedCornerShape((4f * scale).dp)),
        contentAlignment = Alignment.CenterStart
    ) {
        if (focused) {
            // This box is emitted before the Row, so it draws behind the text. It fades GreyTint
            // from 0.95 alpha at the left edge to 0.55 at 55% of the width, then to fully clear at
            // the right.
            Box(
                Modifier.matchParentSize().background(
                    Brush.horizontalGradient(
                        0.00f to GreyTint.copy(alpha = 0.95f),
                        0.55f to GreyTint.copy(alpha = 0.55f),
                        1.00f to GreyTint.copy(alpha = 0f)
                    )
                )
            )
        }
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            content(focused)
        }
    }
}

// Filled play triangle.
private fun androidx.compose.ui.graphics.drawscope.DrawScope.drawPlayMarker(color: Color) {
    // At a 24-unit canvas the triangle runs from x 2.88 at the top and bottom corners to its tip
    // at x 22.56, level with y 12. This leaves a little margin on the left, and slightly less on
    // the right.
    val tri = Path().apply {
        moveTo(size.width * 0.12f, 0f)
        lineTo(size.width * 0.12f, size.height)
        lineTo(size.width * 0.94f, size.height / 2f)
        close()
    }
    drawPath(tri, color)
}

/** Outlined folder glyph. */
private fun androidx.compose.ui.graphics.drawscope.DrawScope.drawFolderGlyph(color: Color) {
    // The stroke width is 11% of the smaller side, so a 26-unit square gives a 2.86-unit outline.
    val u = size.minDimension * 0.11f
    val path = Path().apply {
        // The outline goes up the left edge to a tab at 22% height, steps down at 42 to 52% of the
        // width to the 36% body top, then closes along the bottom at 82%.
        moveTo(size.width * 0.06f, size.height * 0.82f)
        lineTo(size.width * 0.06f, size.height * 0.22f)
        lineTo(size.width * 0.42f, size.height * 0.22f)
        lineTo(size.width * 0.52f, size.height * 0.36f)
        lineTo(size.width * 0.94f, size.height * 0.36f)
        lineTo(size.width * 0.94f, size.height * 0.82f)
        close()
    }
    drawPath(path, color, style = Stroke(width = u, join = StrokeJoin.Round))
}

/** Left-pointing arrow glyph. */
private fun androidx.compose.ui.graphics.drawscope.DrawScope.drawBackGlyph(color: Color) {
    // The stroke is a little heavier than the folder's, at 13% of the smaller side.
    val u = size.minDimension * 0.13f
    // The horizontal shaft runs at mid-height from 26% to 92% of the width.
    drawLine(color, Offset(size.width * 0.26f, size.height * 0.50f),
        Offset(size.width * 0.92f, size.height * 0.50f), strokeWidth = u, cap = StrokeCap.Round)
    // The chevron's tip at 22% sits just left of the shaft's start at 26%, so the round caps
    // overlap into one arrowhead. The path is left open, giving two arms rather than a triangle.
    val chevron = Path().apply {
        moveTo(size.width * 0.48f, size.height * 0.24f)
        lineTo(size.width * 0.22f, size.height * 0.50f)
        lineTo(size.width * 0.48f, size.height * 0.76f)
    }
    drawPath(chevron, color, style = Stroke(width = u, cap = StrokeCap.Round, join = StrokeJoin.Round))
}
