/*
 * Each migration stage composable wraps its matching body composable in a StepColumn and hands it
 * the MigrationController, plus any callbacks or values read from controller.state. The preview
 * and result stages first check their state field and emit nothing while it is null, so that data
 * must be set before those stages can show anything. Fact is a standalone label and value row.
 */
package com.calrolia.tv.migrate

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.calrolia.tv.designsystem.CalroliaColors
import com.calrolia.tv.setup.StepColumn

@Composable
internal fun PickerStage(controller: MigrationController, onPick: (ImportServerOption) -> Unit) {
    StepColumn {
        PickerStageBody(controller = controller, onPick = onPick)
    }
}

@Composable
internal fun PreviewStage(controller: MigrationController, onRun: () -> Unit) {
    val state = controller.state
    // Returns before emitting any UI when state.preview is null, so this stage stays blank until a
    // preview exists.
    val p = state.preview ?: return
    StepColumn {
        PreviewStageBody(controller = controller, onRun = onRun)
    }
}

@Composable
internal fun RunningStage(controller: MigrationController) {
    val progress = controller.state.progress
    StepColumn {
        RunningStageBody(progress = progress, controller = controller)
    }
}

@Composable
internal fun ResultStage(controller: MigrationController, onRecheck: () -> Unit, onDone: () -> Unit) {
    // Same guard as the preview stage: no report means the stage draws nothing, and the body
    // always receives a non-null report.
    val r = controller.state.report ?: return
    StepColumn {
        ResultStageBody(r = r, onDone = onDone, onRecheck = onRecheck)
    }
}

@Composable
internal fun FailedStage(controller: MigrationController, onDone: () -> Unit) {
    StepColumn {
        FailedStageBody(controller = controller, onDone = onDone)
    }
}

/** A small label / value row. */
@Composable
internal fun Fact(label: String, value: String) {
    // SpaceBetween pins the label to the left edge and the value to the right; Top alignment lines
    // up the first lines when one side wraps to two lines.
    Row(
        Modifier.fillMaxWidth().padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        // The 12dp end padding keeps a gap before the value even when both texts are long enough
        // to meet.
        Text(
            label,
            color = CalroliaColors.silverDim,
            style = MaterialTheme.typography.labelMedium,
            modifier = Modifier.padding(end = 12.dp),
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        Text(
            value,
            color = CalroliaColors.onInk,
            style = MaterialTheme.typography.labelMedium,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
