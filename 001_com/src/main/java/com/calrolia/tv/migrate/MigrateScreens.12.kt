/*
 * Compose bodies for the running, result and failed stages of a migration, plus a focus helper.
 * The running stage shows progress and asks the controller to cancel. The result stage shows
 * counts from the outcome report and hands Done and Check again to the caller's callbacks. The
 * failed stage shows the controller's error and either calls back() on it or finishes.
 */
package com.calrolia.tv.migrate

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.unit.dp
import com.calrolia.tv.setup.PrimaryButton
import com.calrolia.tv.setup.StepBody
import com.calrolia.tv.setup.WizardButton

@Composable
internal fun RunningStageBody(progress: MigrationProgress?, controller: MigrationController) {
    StepBody(
        progress?.let { "Updating ${it.done + 1} of ${it.total}: ${it.title}" }
            ?: "Starting...",
    )
    Spacer(Modifier.height(28.dp))
    WizardButton(
        text = "Stop",
        false,
        onClick = { controller.requestCancel() },
        enabled = true,
    )
}

@Composable
internal fun ResultStageBody(
    r: MigrationOutcomeReport,
    onDone: () -> Unit,
    onRecheck: () -> Unit,
) {
    StepBody(r.headline())
    Spacer(Modifier.height(14.dp))
    // Each count row is drawn only when its value is above zero, so empty categories leave no row.
    if (r.watchedSet > 0) Fact("Marked watched", "${r.watchedSet}")
    if (r.resumeSet > 0) Fact("Kept their place", "${r.resumeSet}")
    if (r.rewatchCountsKept > 0) Fact("Rewatch counts kept", "${r.rewatchCountsKept}")
    if (r.alreadyCorrect > 0) Fact("Already up to date", "${r.alreadyCorrect}")
    if (r.belowThreshold > 0) Fact("Under a minute in, skipped", "${r.belowThreshold}")
    if (r.noSourceState > 0) Fact("Nothing to bring over", "${r.noSourceState}")
    if (r.failed > 0) {
        Spacer(Modifier.height(10.dp))
        StepBody("${r.failed} could not be written:")
        // Each sample is indented under the header, which states the full failed count.
        r.failureSamples.forEach { StepBody("  $it") }
    }
    Spacer(Modifier.height(12.dp))
    StepBody(r.reRunNote())
    Spacer(Modifier.height(20.dp))
    PrimaryButton(text = "Done", onClick = onDone)
    Spacer(Modifier.height(10.dp))
    WizardButton(
        text = "Check again",
        false,
        onClick = onRecheck,
    )
}

@Composable
internal fun FailedStageBody(controller: MigrationController, onDone: () -> Unit) {
    // A null error falls back to the generic message.
    val message = controller.state.error ?: "Something went wrong."
    StepBody(message)
    Spacer(Modifier.height(24.dp))
    PrimaryButton(text = "Try again", onClick = { controller.back() })
    Spacer(Modifier.height(10.dp))
    WizardButton(
        text = "Skip this",
        false,
        onClick = onDone,
    )
}

// Records the row's focus and calls onFocused only when focus is newly gained.
private fun focusRowChanged(
    onFocused: (() -> Unit)?,
    focused: MutableState<Boolean>,
    state: FocusState,
) {
    // The old value is read before it is overwritten, so a repeated focused event finds was true
    // and skips onFocused.
    val was: Boolean = focused.value
    focused.value = state.isFocused
    if (state.isFocused && !was && onFocused != null) {
        onFocused()
    }
}
