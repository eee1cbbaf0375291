/*
 * Wires the setup wizard's Back handling and its backend-choice screen, and saves the selected
 * library ids before setup moves on. The back gate and both backend-screen builders receive the
 * same shared wizard state: the step holder, the NAS, new-server and migrate detours, the join job
 * slot and the picker, checking and verdict holders. persistAndContinue runs its save and its
 * continuation inside the caller's coroutine scope.
 */
package com.calrolia.tv.setup

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.calrolia.tv.members.ProfileFlow
import com.calrolia.tv.source.BackendKind
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Lets the back gate consume Back only while leaving setup is not the right move.
internal fun installBackGate(
    backGate: SetupBackGate,
    steps: List<WizardStep>,
    nas: NasSetupState,
    newServer: NewServerState,
    migrate: MigrateDetourState,
    onLeaveSetup: (() -> Unit)?,
    stepDelegate: MutableState<WizardStep>,
    onFinished: () -> Unit,
    joinJob: Array<Job?>,
    backendChoice: (@Composable ((BackendKind) -> Unit, () -> Unit) -> Unit)?,
    backend: BackendChoiceState,
    auto: AutoDetectState,
    pickerDelegate: MutableState<ProfileFlow?>,
    checkingDelegate: MutableState<Boolean>,
    verdictDelegate: MutableState<JoinVerdict?>,
) {
    // The first flag is true only on the first step, or when the current step is not in steps
    // (index -1), with no detour active. The second flag tells whether a leave callback was
    // supplied.
    backGate.install(
        setupBackConsumes(
            steps.indexOf(stepDelegate.value) <= 0 && !nas.active && !newServer.active && !migrate.active,
            onLeaveSetup != null,
        ),
        SetupWizardBack(onFinished, joinJob, nas, newServer, migrate, backendChoice, backend, auto, steps, onLeaveSetup, pickerDelegate, stepDelegate, checkingDelegate, verdictDelegate),
    )
}

/**
 * Gives the backend picker a choice handler and a back handler, each remembered so that
 * recomposition reuses the same instances.
 */
@Composable
internal fun backendChoiceContentOne(
    backendChoice: @Composable ((BackendKind) -> Unit, () -> Unit) -> Unit,
    backend: BackendChoiceState,
    onFinished: () -> Unit,
    joinJob: Array<Job?>,
    nas: NasSetupState,
    newServer: NewServerState,
    migrate: MigrateDetourState,
    auto: AutoDetectState,
    steps: List<WizardStep>,
    onLeaveSetup: (() -> Unit)?,
    stepDelegate: MutableState<WizardStep>,
    pickerDelegate: MutableState<ProfileFlow?>,
    checkingDelegate: MutableState<Boolean>,
    verdictDelegate: MutableState<JoinVerdict?>,
) {
    // Keyed only on backend, so a new stepDelegate holder alone does not rebuild this action.
    val onChosen = remember(backend) { BackendChosenAction(backend, stepDelegate) }
    // The four delegate holders are not remember keys, so the action keeps the holders it was
    // first built with.
    val onBack = remember(onFinished, joinJob, nas, newServer, migrate, backendChoice, backend, auto, steps, onLeaveSetup) { BackAction(onFinished, joinJob, nas, newServer, migrate, backendChoice, backend, auto, steps, onLeaveSetup, pickerDelegate, stepDelegate, checkingDelegate, verdictDelegate) }
    backendChoice(onChosen, onBack)
}

/**
 * Same shape as backendChoiceContentOne, but built on BackendChosenAction2 and BackAction2.
 */
@Composable
internal fun backendChoiceContentTwo(
    backendChoice: @Composable ((BackendKind) -> Unit, () -> Unit) -> Unit,
    backend: BackendChoiceState,
    onFinished: () -> Unit,
    joinJob: Array<Job?>,
    nas: NasSetupState,
    newServer: NewServerState,
    migrate: MigrateDetourState,
    auto: AutoDetectState,
    steps: List<WizardStep>,
    onLeaveSetup: (() -> Unit)?,
    stepDelegate: MutableState<WizardStep>,
    pickerDelegate: MutableState<ProfileFlow?>,
    checkingDelegate: MutableState<Boolean>,
    verdictDelegate: MutableState<JoinVerdict?>,
) {
    val onChosen = remember(backend) { BackendChosenAction2(backend, stepDelegate) }
    val onBack = remember(onFinished, joinJob, nas, newServer, migrate, backendChoice, backend, auto, steps, onLeaveSetup) { BackAction2(onFinished, joinJob, nas, newServer, migrate, backendChoice, backend, auto, steps, onLeaveSetup, pickerDelegate, stepDelegate, checkingDelegate, verdictDelegate) }
    backendChoice(onChosen, onBack)
}

/**
 * Saves the selected library ids, if there are any, and then continues setup.
 * A failed save is ignored so the wizard still moves on.
 */
internal fun persistAndContinue(
    scope: kotlinx.coroutines.CoroutineScope,
    onContinue: () -> Unit,
    saveReachableLibraries: suspend (Set<String>) -> Unit,
    ids: Set<String>,
) {
    scope.launch {
        // An empty selection skips the save, so onContinue runs at once.
        if (ids.isNotEmpty()) {
            // runCatching also catches cancellation; rethrowing it stops a cancelled scope from
            // still calling onContinue.
            runCatching { saveReachableLibraries(ids) }.onFailure { if (it is CancellationException) throw it }
        }
        // Reached after a successful save, a swallowed failure or an empty selection.
        onContinue()
    }
}
