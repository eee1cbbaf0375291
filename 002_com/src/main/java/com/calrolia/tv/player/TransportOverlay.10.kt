/*
 * Builds the top strip of a player transport overlay and a few small helpers that pass user
 * actions on to caller callbacks. The helpers first call the given callback and then pass false to
 * the matching flag setter, so a commit or a choice always goes out before that state is cleared.
 * transportBar draws a darkening gradient across the full width, with a back button and the title
 * from TransportState laid out in a row.
 */
package com.calrolia.tv.player

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Fully opaque white, used both for the chevron glyphs and for the title text.
 */
private val White = Color(0xFFFFFFFF)

/**
 * Plain forwarder that touches no drag state, unlike seekAndEndDrag.
 */
private fun seekTo(onSeek: (Float) -> Unit, f: Float) = onSeek(f)

/** Commit path for a finished scrub: sends the seek and leaves drag mode. */
private fun seekAndEndDrag(
    onSeek: (Float) -> Unit,
    dragging: MutableState<Boolean>,
    f: Float,
) {
    onSeek(f)
    setDragging(dragging, false)
}

/**
 * Sends the chosen id first, then passes false to setSubtitleMenuOpen, in the same order as
 * seekAndEndDrag.
 */
private fun selectSubtitle(
    onSelectSubtitle: (String) -> Unit,
    subtitleMenuOpen: MutableState<Boolean>,
    id: String,
) {
    onSelectSubtitle(id)
    setSubtitleMenuOpen(subtitleMenuOpen, false)
}

/**
 * The forward flag goes straight to drawDoubleChevron, so the direction is chosen by the caller.
 */
private fun drawChevronCanvas(forward: Boolean, canvas: DrawScope) = canvas.drawDoubleChevron(White, forward)

@Composable
internal fun transportBar(
    onBack: () -> Unit,
    state: TransportState,
    font: FontFamily,
    animatedVisibilityScope: AnimatedVisibilityScope,
) {
    // Alpha 0xCC (204/255, about 80%) black at the top fades to fully transparent, which keeps the
    // white controls readable near the edge.
    val scrim = Brush.verticalGradient(listOf(Color(0xCC000000), Color(0x00000000)))
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .background(scrim)
                .padding(start = 32.dp, top = 24.dp, end = 32.dp, bottom = 40.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        GlyphButton(
            onClick = onBack,
            size = 44.dp,
            glyph = { BackChevronGlyph(this, it) },
        )
        // A blank title, whether empty or whitespace only, leaves out the Text entirely, so the
        // back button stands alone.
        if (state.title.isNotBlank()) {
            Text(
                text = state.title,
                modifier = Modifier.padding(start = 20.dp),
                color = White,
                fontSize = 34.sp,
                fontFamily = font,
            )
        }
    }
}
