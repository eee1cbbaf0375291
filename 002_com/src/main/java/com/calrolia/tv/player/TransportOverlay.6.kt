/*
 * Renders one full-width row of a subtitle menu for focus-driven navigation. Focus changes are
 * recorded in remembered state and tint the row's background, taps go straight to onClick, and the
 * label colour shows whether this option is the current choice. A caller-supplied FocusRequester
 * lets other code move focus onto the row.
 */
package com.calrolia.tv.player

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Subtitle menu row: a focusable, clickable item that highlights itself when
// focused and draws its label in the chosen font and colour.
private val Crimson = Color(0xFFC8102E)
/**
 * Crimson marks the selected option and White every other one.
 */
private val White = Color.White

@Composable
internal fun SubtitleMenuItem(
    label: String,
    selected: Boolean,
    font: FontFamily,
    focusRequester: FocusRequester?,
    onClick: () -> Unit,
) {
    // Only onFocusChanged writes this flag, so the tint follows focus, not selection.
    val focused = remember { mutableStateOf(false) }
    // With indication = null no press ripple is drawn, leaving the focus tint as the only
    // feedback.
    val interactionSource = remember { MutableInteractionSource() }
    // Rows without a requester keep an empty Modifier, so the chain is unchanged.
    val baseModifier = if (focusRequester != null) {
        Modifier.focusRequester(focusRequester)
    } else {
        Modifier
    }
    // Background comes before padding, so the tint also fills the 20dp side and 12dp top and
    // bottom padding.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .then(baseModifier)
            .onFocusChanged { state -> focused.value = state.isFocused }
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick,
            )
            .background(
                if (focused.value) Color.White.copy(alpha = 0.2f) else Color.Transparent,
            )
            .padding(horizontal = 20.dp, vertical = 12.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // Selection and focus are independent: a selected, focused row shows crimson text on the
        // translucent white tint.
        Text(
            text = label,
            color = if (selected) Crimson else White,
            fontSize = 22.sp,
            fontFamily = font,
        )
    }
}
