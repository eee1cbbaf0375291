package com.calrolia.tv.library

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calrolia.tv.designsystem.hoverFocus

//  BrowseSearchBox.kt — the sidebar search field
//  -----------------------------------------------------------------------------------------------
//
//  A thin button showing a one-line summary of the search term. This composable owns ONLY:
//  the one-line term summary, the focus ring, and the key map.
//
//  Key map while the row is highlighted:
//      enter  -> onOpen                              back / backspace  -> clear (empty term -> onLeave)
//      up     -> onUp                                down             -> onDown
//      right  -> consumed                            left             -> consumed
//
//  Summary contract:
//      • shows the (head-trimmed) term, or the string "SEARCH" when there is no term.
//      • the tone is dark3 when there is no term, and white when a term is applied.
//      • in editing mode with a non-empty term, a crimson cursor bar follows the text.
// -----------------------------------------------------------------------------------------------

// Visible characters in the summary before the term is head-trimmed.
private const val BOX_VISIBLE_CHARS = 24
/**
 * Keeps the tail of the term, since the most recently typed characters are the useful ones. The
 * result is never longer than BOX_VISIBLE_CHARS: a 30-char term becomes "..." plus its last 21
 * chars, 24 in all. An empty term stays empty, so the placeholder still applies.
 */
private fun headTrimmed(term: String): String =
    if (term.length > BOX_VISIBLE_CHARS) "..." + term.takeLast(BOX_VISIBLE_CHARS - 3) else term

@Composable
fun BrowseSearchBox(
    term: String,
    editing: Boolean,
    onOpen: () -> Unit,
    onClear: () -> Unit,
    onLeave: () -> Unit,
    onUp: () -> Unit,
    onDown: () -> Unit,
    requester: FocusRequester,
    font: FontFamily,
    scale: Float,
    modifier: Modifier = Modifier,
) {
    // Fed by onFocusChanged below.
    var focused by remember { mutableStateOf(false) }
    // Ring lights by focus AND edit-mode.
    val lit = focused || editing

    // Keyed on term and every callback so the back branch sees the current term. With a stale
    // capture, it could clear when it should leave, or leave when it should clear.
    val handler = remember(term, onOpen, onClear, onLeave, onUp, onDown) {
        { e: KeyEvent ->
            if (e.type != KeyEventType.KeyDown) false
            else when (e.key) {
                Key.Enter, Key.NumPadEnter, Key.DirectionCenter -> { onOpen(); true }
                Key.Escape, Key.Back, Key.Backspace -> {
                    // A non-empty term is cleared first; with nothing to clear, the box is left.
                    if (term.isEmpty()) onLeave() else onClear()
                    // Consumed in both branches, so back never travels past this box.
                    true
                }
                Key.DirectionUp -> { onUp(); true }
                Key.DirectionDown -> { onDown(); true }
                // Consumed here, and also cancelled in focusProperties, so focus cannot leave
                // sideways by either route.
                Key.DirectionLeft, Key.DirectionRight -> true
                else -> false
            }
        }
    }

    // Remembered so the interaction source survives recomposition. Indication is null, so the
    // border ring is the only highlight.
    val source = remember { MutableInteractionSource() }
    val summary = headTrimmed(term)

    // Placeholder when there is no term; dim tone until a term is applied.
    val shown = summary.ifEmpty { "SEARCH" }
    // Tested on term, not summary; both are empty together because headTrimmed keeps an empty term
    // empty.
    val toneColor = if (term.isEmpty()) dark3 else white
    Box(
        modifier
            .onPreviewKeyEvent(handler)
            .clip(RoundedCornerShape(6.dp * scale))
            .background(sidebarPlate)
            .border(2.dp * scale, if (lit) crimson else dark3, RoundedCornerShape(6.dp * scale))
            // Border width is constant, so the layout doesn't shift when the ring lights.
            .focusRequester(requester)
            // Left/right don't move focus out of the box.
            .focusProperties {
                left = FocusRequester.Cancel
                right = FocusRequester.Cancel
            }
            .onFocusChanged { focused = it.isFocused }
            .focusable()
            .hoverFocus(requester)
            .clickable(interactionSource = source, indication = null, onClick = onOpen)
            .padding(horizontal = 16.dp * scale, vertical = 8.dp * scale),
        contentAlignment = Alignment.TopStart,
    ) {
        // Single left-anchored line: summary text, then the optional cursor bar.
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                shown,
                color = toneColor,
                fontSize = (24f * scale).sp,
                fontFamily = font,
                maxLines = 1,
                softWrap = false,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f, fill = false),
            )
            // Inline cursor bar in editing mode only (terminal-style): a thin accent block right at
            // the end of the text, not an underline. Hidden when the term is empty — nothing to caret.
            if (editing && term.isNotEmpty()) {
                Box(
                    Modifier
                        .padding(start = 4.dp * scale)
                        .width(3.dp * scale)
                        .height(26.dp * scale)
                        .background(crimson)
                )
            }
        }
    }
}
