/*
 * Draws a scaled on-screen keyboard for the TV library's browse screen, laying its keys out from
 * BrowseKeyboardState.Rows and tying each key to a focus requester by its flat index across all
 * rows. D-pad arrows are caught by the panel before any key sees them: the panel asks
 * BrowseKeyboardState.target for the next index and requests focus there. When a key gains focus
 * it records its index locally and reports it through onKeyFocused, and a click reports it through
 * onKeyActivate.
 */
package com.calrolia.tv.library

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calrolia.tv.designsystem.hoverFocus
import com.calrolia.tv.model.BrowseKeyboardState
import com.calrolia.tv.model.KeyboardKey
import com.calrolia.tv.model.KeyboardMove

/** Resting fill of a key cap. */
private val KeyPlate = Color(0x1FFFFFFF)

/** The D-pad's arrows as keypad moves. */
private val Moves = mapOf(Key.DirectionLeft to KeyboardMove.Left, Key.DirectionRight to KeyboardMove.Right, Key.DirectionUp to KeyboardMove.Up, Key.DirectionDown to KeyboardMove.Down)

/**
 * On-screen keyboard: one row per keyboard row, each key bound to the focus requester
 * at its flat index, with a "BACK: DONE" hint below. An arrow moves focus to the key that
 * [BrowseKeyboardState.target] names.
 */
@Composable
fun BrowseKeyboardPanel(
    state: BrowseKeyboardState,
    requesters: List<FocusRequester>,
    onKeyFocused: (Int) -> Unit,
    onKeyActivate: (Int) -> Unit,
    font: FontFamily,
    scale: Float,
    modifier: Modifier = Modifier,
) {
    // Flat index of the first key of each row.
    val rowStarts = remember { BrowseKeyboardState.Rows.runningFold(0) { at, row -> at + row.size } }
    // The focused key as it moves, ahead of the next state handed in (two arrows can come within one frame).
    var focus by remember { mutableStateOf(state.focus) }
    // Arrow keys map to moves and are consumed on both down and up, so they never fall through to
    // the keys, while any other key is passed on by returning false.
    Box(modifier.background(keyboardPlate).onPreviewKeyEvent { e ->
        val move = Moves[e.key] ?: return@onPreviewKeyEvent false
        // The move starts from the local focus rather than state.focus, so a second arrow in the
        // same frame starts from the key the first one reached. runCatching discards any exception
        // from target, the requesters lookup or requestFocus.
        if (e.type == KeyEventType.KeyDown) runCatching { requesters[state.copy(focus = focus).target(move)].requestFocus() }
        true
    }) {
        Column(Modifier.fillMaxSize().padding(start = 14.dp * scale, end = 14.dp * scale, top = 14.dp * scale, bottom = 0.dp), Arrangement.Top, Alignment.Start) {
            BrowseKeyboardState.Rows.forEachIndexed { r, row ->
                Row(Modifier.fillMaxWidth(), Arrangement.Start, Alignment.Top) {
                    // With rowStarts from runningFold, a first row of 10 keys gives rowStarts [0,
                    // 10, ...], so the third key of the second row is at 10 + 2 = 12. requesters
                    // must hold at least as many entries as there are keys in all rows.
                    row.forEachIndexed { i, key ->
                        val at = rowStarts[r] + i
                        // The focus callback updates the local focus before notifying the caller,
                        // so the next arrow press starts from this key.
                        KeyCap(key, requesters[at], { focus = at; onKeyFocused(at) }, { onKeyActivate(at) }, font, scale)
                    }
                }
            }
            Spacer(Modifier.height(14.dp * scale))
            // The hint's left padding of 4 dp times scale is added to the column's 14 dp times
            // scale.
            Text("BACK: DONE", color = dark3, fontSize = (18f * scale).sp, fontFamily = font, modifier = Modifier.padding(start = 4.dp * scale))
        }
    }
}

/**
 * Each key's width is its span used as a row weight, so a span-2 key is twice as wide as a span-1
 * key in the same row. Its fill and text colour follow its own focus state.
 */
@Composable
private fun RowScope.KeyCap(
    key: KeyboardKey, requester: FocusRequester, onFocused: () -> Unit, onActivate: () -> Unit,
    font: FontFamily, scale: Float,
) {
    var focused by remember { mutableStateOf(false) }
    // With indication set to null, a click draws no press feedback, so the crimson focus fill is
    // the only highlight a key shows.
    val src = remember { MutableInteractionSource() }
    Box(
        (
            Modifier
                .weight(key.span.toFloat())
                .height(52.dp * scale)
                .padding(2.dp * scale)
                .clip(RoundedCornerShape(5.dp * scale))
                .background(if (focused) crimson else KeyPlate)
                .focusRequester(requester)
                // Arrow keys never move focus away from a key on their own.
                .focusProperties {
                    // Cancelling all four directions stops default focus search from moving
                    // between keys, so the panel's preview handler is the only thing that moves
                    // focus.
                    left = FocusRequester.Cancel; right = FocusRequester.Cancel
                    up = FocusRequester.Cancel; down = FocusRequester.Cancel
                }
                .onFocusChanged { focused = it.isFocused; if (it.isFocused) onFocused() }
        ).hoverFocus(requester).clickable(interactionSource = src, indication = null, onClick = onActivate),
        contentAlignment = Alignment.Center,
    ) {
        // Wide keys use the smaller size, so at a scale of 1.5 a span-2 label is 30 sp and a
        // span-1 label is 42 sp. maxLines keeps the label on a single line.
        Text(
            key.label,
            color = if (focused) white else dark1,
            fontSize = ((if (key.span > 1) 20f else 28f) * scale).sp,
            fontFamily = font,
            textAlign = TextAlign.Center,
            maxLines = 1,
        )
    }
}
