/*
 * Shows one screen per migration stage, chosen from the controller's current stage, and hands each
 * screen the shared controller. Buttons that start work launch a coroutine on a scope bound to
 * this composable, build a step object from the controller and call it with that coroutine's
 * scope. Stages that end the flow receive onDone.
 */
package com.calrolia.tv.migrate

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.calrolia.tv.setup.StepColumn
import kotlinx.coroutines.launch

/** Entry point — picks the screen for the current stage. */
@Composable
fun MigrateFromPlex(controller: MigrationController, onDone: () -> Unit) {
    // Coroutines launched here are cancelled when this composable leaves composition.
    val scope = rememberCoroutineScope()
    when (controller.state.stage) {
        MigrateStage.OFFER -> OfferStage(controller, onSkip = onDone)
        MigrateStage.CONNECT -> {
            // Keyed on scope and controller, the lambda keeps its identity across recompositions
            // and is rebuilt only if either key changes.
            val onCode: () -> Unit = remember(scope, controller) { { scope.launch { CodeLaneStep(controller)(this) } } }
            val onAddress: () -> Unit = remember(scope, controller) { { scope.launch { ConnectStep(controller)(this) } } }
            StepColumn { connectStageContent(controller, controller.state, onAddress = onAddress, onCode = onCode) }
        }
        MigrateStage.CODE -> StepColumn { codeStageContent(controller.state, controller = controller) }
        MigrateStage.PICKER -> {
            // The pick callback is built by onImportServerPicked from the same scope and
            // controller, and remembered in the same way.
            val onPick = remember(scope, controller) { onImportServerPicked(scope, controller) }
            PickerStage(controller, onPick = onPick)
        }
        MigrateStage.READING -> {
            StepColumn {
                MigrateFromPlexReading(controller)
            }
        }
        MigrateStage.PREVIEW -> {
            val onRun: () -> Unit = remember(scope, controller) { { scope.launch { RunStep(controller)(this) } } }
            PreviewStage(controller, onRun = onRun)
        }
        MigrateStage.RUNNING -> {
            RunningStage(controller)
        }
        MigrateStage.RESULT -> {
            val onRecheck: () -> Unit = remember(scope, controller) { { scope.launch { RecheckStep(controller)(this) } } }
            ResultStage(controller, onRecheck = onRecheck, onDone = onDone)
        }
        // Failed ends with onDone directly.
        MigrateStage.FAILED -> FailedStage(controller, onDone = onDone)
        MigrateStage.GUIDE -> GuideStage(controller, onSkip = onDone)
    }
}
