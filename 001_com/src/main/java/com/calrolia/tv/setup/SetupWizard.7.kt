/*
 * Draws a row of circular progress dots, one per wizard step other than Welcome, filling the
 * completed and current steps in crimson and enlarging the current one.
 */
package com.calrolia.tv.setup

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.calrolia.tv.designsystem.CalroliaColors

/** Step progress dots — numbered steps only (Welcome is untracked). */
@Composable
internal fun StepDots(
    steps: List<WizardStep>,
    current: WizardStep,
    modifier: Modifier = Modifier,
) {
    val numbered = steps.filterNot { it == WizardStep.Welcome }
    // Is -1 when current is Welcome or not in the list, so no dot is enlarged or filled.
    val activeIndex = numbered.indexOf(current)
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        numbered.forEachIndexed { i, _ ->
            val s = if (i == activeIndex) 12.dp else 9.dp
            Box(
                Modifier
                    .size(s)
                    .clip(CircleShape)
                    .background(if (i <= activeIndex) CalroliaColors.Crimson else CalroliaColors.Outline),
            )
        }
    }
}
