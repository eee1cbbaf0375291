/*
 * Renders a focusable list row for remote-driven screens. FocusRow keeps a remembered focus flag
 * that onFocusChanged updates, and the border colour reads that flag, so moving focus repaints the
 * outline. If autoFocus is set, a LaunchedEffect asks the row's FocusRequester for focus after
 * first composition, and clicks call onPick.
 */
package com.calrolia.tv.migrate

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.calrolia.tv.designsystem.CalroliaColors

/**
 * A full-width clickable row with a title and an optional one-line detail.
 * Its border is highlighted while focused, and it can request focus once when first shown.
 */
@Composable
internal fun FocusRow(
    title: String,

    detail: String,

    autoFocus: Boolean,

    onPick: () -> Unit,

    onFocused: (() -> Unit)? = null,

    ) {

    // Remembered so the flag survives recomposition; it only drives the border colour.
    val focused = remember { mutableStateOf(false) }

    // One requester per row instance, attached through the Row's modifier below so that
    // requestFocus has a node to target.
    val requester = remember { FocusRequester() }

    if (autoFocus) {

        // Keyed on Unit, so the request runs once per entry into composition, not on each
        // recomposition; if autoFocus becomes true later, it launches at that point.
        LaunchedEffect(Unit) {

            // Any exception from the request is discarded, leaving focus where it was.
            runCatching { requester.requestFocus() }

        }

    }

    // Padding comes last in the chain, so the 20 by 14 dp inset lies inside the drawn border.
    Row(

        modifier = Modifier

            .fillMaxWidth()

            .focusRequester(requester)

            .onFocusChanged {

                focused.value = it.isFocused

                // Fires only when focus is gained, not lost, and again each time focus returns.
                if (it.isFocused) onFocused?.invoke()

            }

            .clickable(

                interactionSource = remember { MutableInteractionSource() },

                indication = null,

            ) { onPick() }

            .clip(RoundedCornerShape(10.dp))

            .background(CalroliaColors.surface)

            .border(

                width = 2.dp,

                color = if (focused.value) CalroliaColors.crimsonBright else CalroliaColors.outline,

                shape = RoundedCornerShape(10.dp),

            )

            .padding(horizontal = 20.dp, vertical = 14.dp),

        verticalAlignment = Alignment.CenterVertically,

    ) {

        Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {

            Text(title, style = MaterialTheme.typography.titleMedium, color = CalroliaColors.onInk, maxLines = 1, overflow = TextOverflow.Ellipsis)

            // A blank detail, whether empty or whitespace only, leaves out the second line
            // entirely.
            if (detail.isNotBlank()) {

                Text(detail, style = MaterialTheme.typography.labelMedium, color = CalroliaColors.silverDim, maxLines = 1, overflow = TextOverflow.Ellipsis)

            }

        }

    }

}
