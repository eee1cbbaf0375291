/*
 * Lays out content in a full-width column with rounded corners that stops focus from moving left,
 * and also up when marked first; Info uses it to show a label above its value.
 */
package com.calrolia.tv.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.unit.dp

@Composable
internal fun Stop(
    first: Boolean = false,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    // Keyed on first, so the same lambda is reused across recompositions until first changes.
    val focusProps: FocusProperties.() -> Unit = remember(first) {
        {
            // Up is cancelled only for the first stop, so focus cannot move above it.
            if (first) { left = FocusRequester.Cancel; up = FocusRequester.Cancel }
            else { left = FocusRequester.Cancel }
        }
    }
    // Clip comes before padding, so the rounded clip covers the padded area.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .focusProperties(focusProps)
            .clip(RoundedCornerShape(8.dp))
            .padding(horizontal = 4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        content()
    }
}

@Composable
internal fun Info(label: String, value: String) {
    // Uses the default first = false, so only leftward focus is blocked.
    Stop {
        Text(label)
        Text(value)
    }
}
