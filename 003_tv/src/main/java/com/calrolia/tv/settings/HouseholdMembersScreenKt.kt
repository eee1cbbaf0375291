/*
 * Draws a full-width, D-pad focusable action row for TV settings screens. The row's focus state
 * sets its background and border colours, a click runs the caller's callback, and the destructive
 * flag gives the label the bright crimson colour.
 */
package com.calrolia.tv.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.unit.dp

import com.calrolia.tv.designsystem.CalroliaColors

// A focusable, clickable row with an optional initial focus request and a highlight
// while focused.
@Composable
internal fun Action(
    label: String,
    onClick: () -> Unit,
    autoFocus: Boolean = false,
    destructive: Boolean = false,
    lastStop: Boolean = false,
) {
    // Set by onFocusChanged and read by the background and border, so the row shows unfocused
    // colours until a focus event arrives.
    val focused = remember { mutableStateOf(false) }
    // Remembered so that the auto-focus effect targets the same requester that the focusRequester
    // modifier attaches.
    val requester = remember { FocusRequester() }
    // Request focus once when the row first enters composition.
    if (autoFocus) {
        LaunchedEffect(Unit) {
            // Any exception from requestFocus, such as the requester not yet being attached, is
            // caught, so a failed request leaves focus where it was.
            runCatching { requester.requestFocus() }
        }
    }
    // With indication set to null there is no ripple, so the colour change is the only feedback on
    // focus.
    val source = remember { MutableInteractionSource() }
    // Modifier order matters here. focusRequester and onFocusChanged come before clickable so they
    // act on its focus target. clip comes before background so the fill is rounded. The first 5dp
    // padding sits outside the border and spaces the rows, while the last padding is inside it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 5.dp)
            .focusProperties {
                // When lastStop is true the row is the last focus stop, so moving down from it
                // keeps focus on the row instead of leaving the list.
                if (lastStop) down = FocusRequester.Cancel
            }
            .focusRequester(requester)
            .onFocusChanged { focused.value = it.isFocused }
            .clickable(interactionSource = source, indication = null, onClick = { onClick() })
            .clip(RoundedCornerShape(8.dp))
            .background(if (focused.value) CalroliaColors.surfaceHigh else CalroliaColors.surface)
            .border(
                2.dp,
                if (focused.value) CalroliaColors.crimsonBright else CalroliaColors.outline,
                RoundedCornerShape(8.dp),
            )
            .padding(horizontal = 20.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets the label fill the row's remaining width.
        Text(
            label,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.titleMedium,
            color = if (destructive) CalroliaColors.crimsonBright else CalroliaColors.onInk,
        )
    }
}
