/*
 * Draws one selectable server entry for the setup screens: the server name, a shortened address
 * and, when there is room, a trailing prompt. Focus drives the visuals, with the `focused` flag
 * recoloring both the border and the prompt. Clicking the row calls `onUse`. The row can also take
 * focus by itself once it is first composed.
 */
package com.calrolia.tv.setup

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.calrolia.tv.designsystem.CalroliaColors

// A focusable server row; the "Use this server" label is hidden when the row is narrow.
@Composable
internal fun ServerRow(
    name: String,
    detail: String,
    onUse: () -> Unit,
    autoFocus: Boolean = false,
) {
    // The requester is remembered so one instance survives recomposition, and it is attached to
    // the Row below, which must happen before `requestFocus` is called.
    val requester = remember { FocusRequester() }
    // Mirrors the Row's focus through `onFocusChanged`, so it starts false until the row actually
    // gains focus.
    var focused by remember { mutableStateOf(false) }
    // Keyed on Unit, so this runs once when the row enters composition; flipping `autoFocus` to
    // true later does not request focus.
    LaunchedEffect(Unit) {
        if (autoFocus) requester.requestFocus()
    }
    BoxWithConstraints {
        // For example, a maxWidth of 360.dp makes this true and hides the prompt, while 480.dp
        // shows it.
        val compact = maxWidth < 400.dp
        // Passed with `indication = null`, so clicks show no ripple and the border color is the
        // only focus feedback.
        val source = remember { MutableInteractionSource() }
        // Padding comes last, so it insets the content inside the drawn border rather than around
        // it.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(requester)
                .onFocusChanged { focused = it.isFocused }
                .clickable(interactionSource = source, indication = null, onClick = { onUse() })
                .clip(RoundedCornerShape(10.dp))
                .background(CalroliaColors.surface)
                .border(2.dp,
                    if (focused) CalroliaColors.crimsonBright
                    else CalroliaColors.outline,
                    RoundedCornerShape(10.dp))
                .padding(horizontal = 24.dp, vertical = 18.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1f gives the text column whatever width the prompt leaves, so long names
            // ellipsize instead of pushing the prompt out.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(text = name, color = CalroliaColors.onInk,
                    style = MaterialTheme.typography.titleLarge,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1)
                // Show the server address without scheme or trailing slashes
                Text(text = detail.removePrefix("https://").removePrefix("http://").trimEnd('/'),
                    color = CalroliaColors.silverDim,
                    style = MaterialTheme.typography.labelMedium,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1)
            }
            // When shown, the prompt turns the same bright color as the border while the row is
            // focused.
            if (!compact) {
                Text(text = "Use this server", color = if (focused) CalroliaColors.crimsonBright else CalroliaColors.silver,
                    style = MaterialTheme.typography.labelLarge)
            }
        }
    }
}
