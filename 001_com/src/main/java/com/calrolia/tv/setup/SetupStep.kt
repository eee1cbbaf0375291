package com.calrolia.tv.setup

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calrolia.tv.designsystem.CalroliaColors

/**
 * One step of a setup flow drawn in the wizard's column: the flow's [step] name as a small
 * label, the step's [title], then its [content].
 */
@Composable
fun SetupStep(
    step: String,
    title: String,
    content: @Composable () -> Unit,
) {
    val m = LocalWizardMetrics.current
    StepColumn {
        Text(
            text = step,
            color = CalroliaColors.silverDim,
            style = MaterialTheme.typography.labelLarge,
        )
        Spacer(Modifier.height(if (m.compact) 4.dp else 8.dp))
        StepTitle(title)
        content()
    }
}
