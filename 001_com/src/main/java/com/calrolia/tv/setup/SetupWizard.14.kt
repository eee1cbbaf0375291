/*
 * Draws a focusable, clickable wizard button whose container, border and text colors depend on
 * three inputs: enabled, primary, and whether the button holds focus. Focus is tracked in local
 * state from the focus modifier and fed back into the color choices, so each focus change
 * recomposes with new colors. Padding shrinks when the wizard metrics report compact.
 */
package com.calrolia.tv.setup

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.calrolia.tv.designsystem.CalroliaColors

@Composable
fun WizardButton(
    text: String,
    primary: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    autoFocus: Boolean = false,
    enabled: Boolean = true,
) {
    // Set only by onFocusChanged below, and read by every color branch that checks focus.
    var focused by remember { mutableStateOf(false) }
    val focusRequester = remember { FocusRequester() }
    val m = LocalWizardMetrics.current
    if (autoFocus) {
        // Keyed on Unit, so focus is requested once when the button enters composition, not on
        // later recompositions; runCatching discards any exception from requestFocus.
        LaunchedEffect(Unit) { runCatching { focusRequester.requestFocus() } }
    }
    // Disabled is checked first and wins, so a focused disabled primary button still gets
    // surfaceVariant.
    val container = when {
        !enabled -> CalroliaColors.surfaceVariant
        primary && focused -> CalroliaColors.crimsonBright
        primary -> CalroliaColors.crimson
        else -> CalroliaColors.surfaceVariant
    }
    // Focus outranks primary here, so a focused primary button shows a crimsonBright border, while
    // an unfocused one has a transparent border.
    val border = when {
        !enabled -> CalroliaColors.outline
        focused -> CalroliaColors.crimsonBright
        primary -> Color.Transparent
        else -> CalroliaColors.outline
    }
    val interaction = remember { MutableInteractionSource() }
    // indication = null removes the default press feedback, leaving color as the only cue; clip
    // comes before background so the fill stays inside the rounded corners.
    Box(
        modifier = modifier
            .focusRequester(focusRequester)
            .onFocusChanged { focused = it.isFocused }
            .clickable(
                interactionSource = interaction,
                indication = null,
                enabled = enabled,
                onClick = onClick,
            )
            .clip(RoundedCornerShape(8.dp))
            .background(container)
            .border(2.dp, border, RoundedCornerShape(8.dp))
            .padding(horizontal = if (m.compact) 20.dp else 28.dp, vertical = if (m.compact) 9.dp else 13.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Text(
            text,
            color = when {
                // Text color follows only enabled and primary, so focus never changes it.
                !enabled -> CalroliaColors.silverDim
                primary -> CalroliaColors.onAccent
                else -> CalroliaColors.onInk
            },
            style = MaterialTheme.typography.titleMedium,
        )
    }
}
