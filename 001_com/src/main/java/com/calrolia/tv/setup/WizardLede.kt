package com.calrolia.tv.setup

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import com.calrolia.tv.designsystem.CalroliaColors

/**
 * The one sentence that leads a step, above its wait or question: set a size up from
 * [StepBody], in the on-ink colour.
 */
@Composable
internal fun Lede(text: String) {
    val m = LocalWizardMetrics.current
    Text(
        text = text,
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = if (m.compact) 10.dp else 20.dp),
        color = CalroliaColors.onInk,
        style = if (m.compact) MaterialTheme.typography.titleMedium else MaterialTheme.typography.titleLarge,
    )
}

/**
 * A quiet action drawn as text, not as a button: silver at rest, crimson and underlined while
 * focused. Enter or a click runs [onClick].
 */
@Composable
internal fun TextAction(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    var focused by remember { mutableStateOf(false) }
    val interaction = remember { MutableInteractionSource() }
    // onFocusChanged comes before clickable so it sees the focus target clickable creates.
    Text(
        text = text,
        modifier = modifier
            .onFocusChanged { focused = it.isFocused }
            .clickable(interactionSource = interaction, indication = null, onClick = onClick)
            .padding(vertical = 10.dp),
        color = if (focused) CalroliaColors.crimsonBright else CalroliaColors.silver,
        style = MaterialTheme.typography.titleMedium,
        textDecoration = if (focused) TextDecoration.Underline else TextDecoration.None,
    )
}
