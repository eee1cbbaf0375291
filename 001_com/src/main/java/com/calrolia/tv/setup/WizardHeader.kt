package com.calrolia.tv.setup

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import com.calrolia.tv.designsystem.CalroliaColors

/**
 * The top of every wizard screen: the wordmark and the step rail ("Step 2 of 4" on numbered
 * steps, the Back control on every step but Welcome), then the step's [title].
 *
 * Back/Escape already go back through the scaffold, so the Back control only takes focus when
 * [backFocusable]; otherwise it is a pointer target only and focus stays on the step's content.
 */
@Composable
internal fun WizardHeader(
    step: WizardStep,
    total: Int,
    title: String,
    numbered: Boolean,
    backFocusable: Boolean,
    onBack: () -> Unit,
) {
    val m = LocalWizardMetrics.current
    Column(Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Wordmark(m.lockupHeight)
            if (numbered && total > 0) {
                Spacer(Modifier.width(m.tabGap))
                Text(
                    text = "Step ${stepNumber(step, total)} of $total",
                    color = CalroliaColors.silverDim,
                    fontSize = m.railTextSize,
                )
            }
            Spacer(Modifier.weight(1f))
            if (step != WizardStep.Welcome) {
                HeaderBack(focusable = backFocusable, onBack = onBack)
            }
        }
        // An empty title (Welcome and Done draw their own) takes no room.
        if (title.isNotEmpty()) {
            Spacer(Modifier.height(m.titleGap))
            Text(
                text = title,
                color = CalroliaColors.onInk,
                fontSize = m.titleSize,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/**
 * The number of [step] among the numbered steps, in the order [WizardStep] declares them,
 * kept within 1..[total].
 */
internal fun stepNumber(step: WizardStep, total: Int): Int {
    val numbered = WizardStep.entries.filter { it != WizardStep.Welcome && it != WizardStep.Done }
    return (numbered.indexOf(step) + 1).coerceIn(1, total.coerceAtLeast(1))
}

@Composable
private fun HeaderBack(focusable: Boolean, onBack: () -> Unit) {
    val m = LocalWizardMetrics.current
    var focused by remember { mutableStateOf(false) }
    val interaction = remember { MutableInteractionSource() }
    // focusProperties and onFocusChanged come before clickable so they apply to its focus target.
    Text(
        text = "Back",
        modifier = Modifier
            .focusProperties { canFocus = focusable }
            .onFocusChanged { focused = it.isFocused }
            .clickable(interactionSource = interaction, indication = null, onClick = onBack)
            .padding(horizontal = m.buttonPadH, vertical = m.buttonPadV),
        color = if (focused) CalroliaColors.crimsonBright else CalroliaColors.silver,
        fontSize = m.secondary,
        textDecoration = if (focused) TextDecoration.Underline else TextDecoration.None,
    )
}
