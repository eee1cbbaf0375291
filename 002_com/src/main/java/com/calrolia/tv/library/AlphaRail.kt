/*
 * Draws a vertical letter rail on the sidebar plate, with one cell for each entry of RAIL_LETTERS
 * in fixed order and each cell given an equal share of the height. Only letters in `enabled`
 * become focusable and clickable. Each of those needs an entry in `requesters`, or getValue
 * throws. Gaining focus reports the letter through onLetterFocused, and a click reports it through
 * onJump. Each cell's text color and size come from its focus state, whether it is enabled, and
 * whether it matches `current`.
 */
package com.calrolia.tv.library

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.wrapContentHeight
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
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import com.calrolia.tv.designsystem.hoverFocus

/** Cell order: `#` then A–Z. */
val RAIL_LETTERS: List<Char> = listOf('#') + ('A'..'Z')

/**
 * The A-Z alpha rail, drawn on the sidebar plate.
 *
 * `#` first covers non-A–Z leading chars (numerics, symbols, titles starting with digits).
 */
@Composable
fun AlphaRail(
    enabled: Set<Char>,
    current: Char?,
    requesters: Map<Char, FocusRequester>,
    onLetterFocused: (Char) -> Unit,
    onJump: (Char) -> Unit,
    font: FontFamily,
    scale: Float,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier.background(SidebarPlate),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // RAIL_LETTERS never changes order, so each iteration's remembered state below stays
            // tied to the same letter across recompositions.
            for (c in RAIL_LETTERS) {
                val isEnabled = c in enabled
                // This is per-cell state that only onFocusChanged updates, so it stays false for
                // disabled cells.
                var focused by remember { mutableStateOf(false) }

                // Weight-distributed: every letter gets an equal share of the rail height.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .then(
                            if (isEnabled) {
                                // Each enabled cell has its own FocusRequester; directional
                                // moves out of the cell are cancelled.
                                val req = requesters.getValue(c)
                                // Remembering the lambda passes the same instance on every
                                // recomposition. Cancelling all four directions means D-pad moves
                                // out of a focused cell go nowhere.
                                val focusPropertiesFn = remember {
                                    { fp: androidx.compose.ui.focus.FocusProperties ->
                                        fp.left = FocusRequester.Cancel
                                        fp.right = FocusRequester.Cancel
                                        fp.up = FocusRequester.Cancel
                                        fp.down = FocusRequester.Cancel
                                    }
                                }
                                // Passing `indication = null` means clicks draw no ripple. Focus
                                // is shown through the text color and size set below.
                                val source = remember { MutableInteractionSource() }
                                Modifier
                                    .focusProperties(focusPropertiesFn)
                                    .focusRequester(req)
                                    .hoverFocus(req)
                                    .onFocusChanged { state ->
                                        focused = state.isFocused
                                        // This fires only when focus is gained, not when it is
                                        // lost.
                                        if (state.isFocused) onLetterFocused(c)
                                    }
                                    .clickable(
                                        interactionSource = source,
                                        indication = null,
                                        onClick = { onJump(c) },
                                    )
                            } else {
                                // Disabled cells get no focus or click modifiers, so they can be
                                // neither focused nor clicked.
                                Modifier
                            }
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    val fontSize = if (focused) 32.sp else 26.sp
                    // The base size is multiplied by `scale`. For example, a focused cell at scale
                    // 1.5 gives 32 × 1.5 = 48sp, and an unfocused one at 0.5 gives 26 × 0.5 =
                    // 13sp.
                    val scaled = (fontSize.value * scale).sp
                    // The order of these branches decides precedence. Focus wins over everything,
                    // and disabled wins over current, so a `current` letter missing from `enabled`
                    // shows Dark3.
                    val color = when {
                        focused -> Crimson
                        !isEnabled -> Dark3
                        c == current -> White
                        else -> Dark1
                    }
                    // With no soft wrap and visible overflow, the larger focused glyph draws past
                    // a short cell instead of wrapping or being clipped.
                    Text(
                        text = c.toString(),
                        modifier = Modifier.wrapContentHeight(),
                        color = color,
                        fontSize = scaled,
                        fontFamily = font,
                        overflow = TextOverflow.Visible,
                        softWrap = false,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}
