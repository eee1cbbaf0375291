/*
 * Shared Compose building blocks for setup wizard steps: a width-capped column, title and body
 * text, and a status line with a spinner below it. Each text and indicator piece reads
 * LocalWizardMetrics at composition, so spacing, font sizes and spinner size follow whichever
 * WizardMetrics an ancestor provides, falling back to RoomyMetrics.
 */
package com.calrolia.tv.setup

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.calrolia.tv.designsystem.CalroliaColors

// Sizes the step composables below read for compact and regular layouts.
internal val LocalWizardMetrics: ProvidableCompositionLocal<WizardMetrics> =
    compositionLocalOf { RoomyMetrics }

@Composable
internal fun StepColumn(
    alignment: Alignment.Horizontal = Alignment.Start,
    content: @Composable () -> Unit,
) {
    // Only caps the width at 760dp; StepTitle and StepBody fill whatever width this column ends up
    // with, so their center flag aligns text within it.
    Column(
        modifier = Modifier.widthIn(max = 760.dp),
        horizontalAlignment = alignment,
    ) {
        content()
    }
}

@Composable
internal fun StepTitle(text: String, center: Boolean = false) {
    val m = LocalWizardMetrics.current
    // Only the font size from the metrics replaces displayLarge's; its other settings stay as they
    // are.
    Text(
        text = text,
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = if (m.compact) 8.dp else 14.dp),
        color = CalroliaColors.onInk,
        style = MaterialTheme.typography.displayLarge.copy(fontSize = m.titleSize),
        textAlign = if (center) TextAlign.Center else TextAlign.Start,
    )
}

@Composable
internal fun StepBody(text: String, center: Boolean = false) {
    val m = LocalWizardMetrics.current
    Text(
        text = text,
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = if (m.compact) 2.dp else 4.dp),
        color = CalroliaColors.silver,
        style = if (m.compact) {
            MaterialTheme.typography.labelLarge
        } else {
            MaterialTheme.typography.titleMedium
        },
        textAlign = if (center) TextAlign.Center else TextAlign.Start,
    )
}

@Composable
internal fun SearchingLine(text: String) {
    // Body text is always start-aligned here, since center is left at its default.
    StepBody(text = text)
    val m = LocalWizardMetrics.current
    Spacer(modifier = Modifier.height(if (m.compact) 10.dp else 14.dp))
    SearchingIndicator()
}

@Composable
internal fun SearchingIndicator() {
    val m = LocalWizardMetrics.current
    CircularProgressIndicator(
        modifier = Modifier.size(m.searching),
        color = CalroliaColors.crimson,
        strokeWidth = m.searching / 9f,
    )
}
