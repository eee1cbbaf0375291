package com.calrolia.tv.reach

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calrolia.tv.designsystem.hoverFocus

/** Hide hint shown under an away note while it is focused. */
internal const val HIDE_HINT = "OK to hide this"

/** Away-note ink: crimson while focused, smoke and dim smoke at rest. */
private val NoteCrimson = Color(0xFFC8102E)
/**
 * Alpha 0xCC is about 80% opacity; the dim variant's 0x99 is about 60%.
 */
private val NoteSmoke = Color(0xCCC5C5C5)
private val NoteSmokeDim = Color(0x99C5C5C5)
/**
 * Offset 2px right and down with a 4px blur keeps the text readable over bright video.
 */
private val NoteShadow = Shadow(Color(0xDD000000), Offset(2f, 2f), 4f)

/**
 * The away-note interior: headline at 22sp (crimson while focused, smoke
 * otherwise), where at 20sp in dim smoke, and the hide hint at 18sp, visible
 * only while focused. OK (click) calls [onDismiss] with no indication drawn;
 * left and right focus moves are cancelled. Text is laid out by [textAlign],
 * end-aligned by default, with a 30dp end margin scaled by [scale].
 */
@Composable
fun AwayNoteBlock(
    notice: AwayNotice,
    font: FontFamily,
    scale: Float,
    requester: FocusRequester,
    up: FocusRequester,
    down: FocusRequester,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    textAlign: TextAlign = TextAlign.End,
) {
    var focused by remember { mutableStateOf(false) }
    // Remembered so the same source survives recomposition.
    val interaction = remember {
        MutableInteractionSource()
    }
    Column(
        modifier =
            modifier
                .fillMaxWidth()
                .focusProperties {
                    // The receiver is named because the parameters up and down shadow these focus
                    // properties.
                    this.up = up
                    this.down = down
                    // Cancelling left and right keeps focus on this note sideways, so it can only
                    // be left through the up and down requesters.
                    left = FocusRequester.Cancel
                    right = FocusRequester.Cancel
                }.focusRequester(requester)
                .onFocusChanged {
                    // isFocused rather than hasFocus: the Column itself is the focus target, and
                    // this flag drives the headline and hint colours.
                    focused = it.isFocused
                }.hoverFocus(requester)
                .clickable(
                    interactionSource = interaction,
                    indication = null, // no focus or press indication
                    onClick = onDismiss,
                ).padding(start = 90.dp * scale, top = 12.dp * scale, end = 30.dp * scale, bottom = 12.dp * scale),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment =
            if (textAlign == TextAlign.End) {
                // Any alignment other than End, including Center, maps to Start. Each Text fills
                // the width, so the visible placement comes from textAlign.
                Alignment.End
            } else {
                Alignment.Start
            },
    ) {
        // Sizes scale linearly, so at scale 1.5 the headline is 33sp and the margins are 135dp at
        // the start and 45dp at the end.
        Text(
            text = notice.headline,
            modifier = Modifier.fillMaxWidth(),
            color = if (focused) NoteCrimson else NoteSmoke,
            fontSize = (22f * scale).sp,
            fontFamily = font,
            textAlign = textAlign,
            style = TextStyle(shadow = NoteShadow),
        )
        Text(
            text = notice.where,
            modifier = Modifier.fillMaxWidth().padding(top = 4.dp * scale),
            color = NoteSmokeDim,
            fontSize = (20f * scale).sp,
            fontFamily = font,
            textAlign = textAlign,
            style = TextStyle(shadow = NoteShadow),
        )
        // The hint occupies its row always (no layout jump); transparent when
        // the note is not focused.
        Text(
            text = HIDE_HINT,
            modifier = Modifier.fillMaxWidth().padding(top = 4.dp * scale),
            color = if (focused) NoteCrimson else Color.Transparent,
            fontSize = (18f * scale).sp,
            fontFamily = font,
            textAlign = textAlign,
            style = TextStyle(shadow = if (focused) NoteShadow else null),
        )
    }
}
