/*
 * Renders the setup wizard's current step by switching on stepState, and wires each step's
 * callbacks into helpers such as advance, goTo, signedIn and onBackendChosen, which move stepState
 * on. All state is owned by the caller and passed in as MutableState holders and mutable objects
 * (newServer, migrate, nas, auto); callbacks write to them and recomposition then swaps the panel
 * shown. The nullable composable slots switch branches on or off: a null slot hides its door or
 * detour, and the plain step is drawn instead.
 */
package com.calrolia.tv.setup

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calrolia.tv.members.ProfileFlow
import com.calrolia.tv.model.Library
import com.calrolia.tv.source.BackendKind
import com.calrolia.tv.source.SetupFlow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

// Draws the screen for the wizard's current step.
@Composable
internal fun SetupWizardStepContent(
    shell: SetupShell,
    onFinished: () -> Unit,
    steps: List<WizardStep>,
    onLeaveSetup: (() -> Unit)?,
    newServerBranch: (@Composable (NewServerState, () -> Unit, () -> Unit) -> Unit)?,
    newServer: NewServerState,
    backendChoice: (@Composable ((BackendKind) -> Unit, () -> Unit) -> Unit)?,
    chooserAt: WizardStep?,
    autoDetect: AutoDetectDoors?,
    auto: AutoDetectState,
    backend: BackendChoiceState,
    onPairInstead: (() -> Unit)?,
    flow: SetupFlow,
    copy: WizardCopy,
    signInFirst: Boolean,
    findServerRescue: (@Composable (() -> Unit) -> Unit)?,
    nasBranch: (@Composable (NasSetupState, String?, () -> Unit, () -> Unit) -> Unit)?,
    nas: NasSetupState,
    signInPasswordFirst: Boolean,
    joinJob: Array<Job?>,
    whoIsWatching: WhoIsWatchingDoors?,
    scope: CoroutineScope,
    setupMemory: SetupMemory?,
    migrate: MigrateDetourState,
    migrateFromPlex: (@Composable (MigrateDetourState, () -> Unit) -> Unit)?,
    saveReachableLibraries: suspend (Set<String>) -> Unit,
    stepState: MutableState<WizardStep>,
    pickerState: MutableState<ProfileFlow?>,
    checkingState: MutableState<Boolean>,
    verdictState: MutableState<JoinVerdict?>,
    directServerEntryState: MutableState<Boolean>,
    connectionAttemptState: MutableState<Int>,
    signedInAsState: MutableState<String?>,
    librariesState: MutableState<List<Library>?>,
    libraryLoadFailedState: MutableState<Boolean>,
    libraryLoadAttemptState: MutableState<Int>
) {
    // Reading stepState.value here makes this composable recompose whenever a callback writes a
    // new step.
    when (stepState.value) {
        WizardStep.Welcome -> {
            WelcomeStep(
                shell,
                onConnect = { advance(steps, onFinished, stepState) },
                onLeaveSetup = onLeaveSetup,
                // The "Create a Media Server" door, offered only when a new-server branch is supplied.
                onStartNewServer = if (newServerBranch == null) null else { {
                    // The flag is set before goTo, so when FindServer renders it takes the
                    // new-server branch ahead of the chooser.
                    newServer.active = true
                    goTo(stepState, WizardStep.FindServer)
                } },
            )
        }
  
        WizardStep.FindServer -> {
            // Priority on this step: the new-server sub-flow, if its slot is supplied and active
            // is set; then the backend chooser, if it is placed at FindServer; otherwise the
            // default FindServerStep.
            if (newServerBranch != null && newServer.active) {
                // The "Create a Media Server" sub-flow; its back exit returns to Welcome.
                newServerBranch(
                    newServer,
                    { onNewServerDone(newServer, onFinished) },
                    { newServer.active = false; goTo(stepState, WizardStep.Welcome) },
                )
            } else if (backendChoice != null && chooserAt == WizardStep.FindServer) {
                // The backend chooser sits on this step, behind LAN auto-detect.
                AutoDetectGate(
                    doors = autoDetect,
                    state = auto,
                    onAnswered = { onBackendChosen(backend, stepState, it) },
                    onPairInstead = onPairInstead,
                ) {
                    // The content block handed to the gate gets the same state holders as the
                    // SignIn variant, so the chooser can advance, start a join or open a branch
                    // itself.
                    backendChoiceContentOne(
                        backendChoice, backend, onFinished, joinJob, nas, newServer, migrate,
                        auto, steps, onLeaveSetup, stepState, pickerState, checkingState, verdictState,
                    )
                }
            } else {
                FindServerStep(
                    flow,
                    copy,
                    signInFirst,
                    directServerEntryState.value,
                    {
                        // Each confirm adds one to the attempt counter before advancing, so
                        // successive tries from this step give distinct values (0 to 1, then 1 to
                        // 2).
                        connectionAttemptState.value += 1
                        advance(steps, onFinished, stepState)
                    },
                    onPairInstead,
                    auto.productName,
                    findServerRescue,
                    nasBranch,
                    nas,
                    auto.found,
                    autoDetect?.discover,
                    auto.typedAddress,
                )
            }
        }
  
        WizardStep.SignIn -> {
            // The chooser can sit on SignIn instead of FindServer, depending on chooserAt; only
            // one of the two places shows it for a given chooserAt.
            if (backendChoice != null && chooserAt == WizardStep.SignIn)
                AutoDetectGate(
                    doors = autoDetect,
                    state = auto,
                    onAnswered = { onBackendChosen(backend, stepState, it) },
                    onPairInstead = onPairInstead,
                ) {
                    backendChoiceContentTwo(backendChoice, backend, onFinished, joinJob, nas, newServer, migrate, auto, steps, onLeaveSetup, stepState, pickerState, checkingState, verdictState)
                }
            else if (checkingState.value)
                StepColumn {
                    Text(
                        text = "Restoring your settings…",
                        style = MaterialTheme.typography.bodyLarge,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(top = 16.dp),
                    )
                }
            else
                SignInStep(
                    flow = flow,
                    copy = copy,
                    passwordFirst = signInPasswordFirst,
                    onSignedIn = {
                        directServerEntryState.value = false
                        connectionAttemptState.value += 1
                        signedIn(flow, joinJob, whoIsWatching, scope, steps, onFinished, stepState, checkingState, auto, setupMemory, migrate, signedInAsState, pickerState, verdictState)
                    },
                    onDirectInstead = if (signInFirst) { {
                        // Offered only when signInFirst is true. It raises the direct-entry flag
                        // that FindServerStep receives, while onSignedIn above clears the same
                        // flag.
                        directServerEntryState.value = true
                        advance(steps, onFinished, stepState)
                    } } else null,
                )
        }
  
        WizardStep.Libraries -> {
            // While the migrate-from-Plex detour is active, its panel replaces the
            // library digest; the panel's single callback continues the wizard.
            val detour = migrateFromPlex
            // The detour callback clears active and sets answered before advancing. The answered
            // flag keeps onContinue below from reopening the question on later visits, and
            // rememberMigrationAnswered stores the answer in setupMemory.
            if (detour != null && migrate.active) detour(migrate) {
                migrate.active = false
                migrate.answered = true
                rememberMigrationAnswered(setupMemory, scope)
                advance(steps, onFinished, stepState)
            } else {
                // Example: with a detour slot and answered false, Continue only sets active, and
                // recomposition shows the detour. After the detour has run, answered is true, so
                // the next Continue advances. Retry bumps the load-attempt counter, for instance
                // from 2 to 3.
                LibrariesStep(
                    libraries = librariesState.value,
                    loadFailed = libraryLoadFailedState.value,
                    onRetry = { libraryLoadAttemptState.value++ },
                    onContinue = {
                        if (detour != null && !migrate.answered) {
                            // First eligible visit: the migration question takes the floor.
                            migrate.active = true
                        } else advance(steps, onFinished, stepState)
                    },
                )
            }
        }
  
        WizardStep.AwayFromHome -> {
            // Shares the library list, failure flag and retry counter with the Libraries step, so
            // a retry here uses the same attempt counter.
            AwayFromHomeStep(
                libraries = librariesState.value,
                loadFailed = libraryLoadFailedState.value,
                onRetry = { libraryLoadAttemptState.value++ },
                saveReachableLibraries = saveReachableLibraries,
                onContinue = { advance(steps, onFinished, stepState) },
            )
        }
  
        WizardStep.Done -> {
            // With a profile picker pending, Done shows the who-is-watching panel instead.
            val picker = pickerState.value
            // With no pending profile picker, Done is the plain finishing screen, and entering
            // advances past the last step.
            if (picker == null) {
                DoneStep(onEnter = { advance(steps, onFinished, stepState) })
            } else {
                // Keyed on picker.switched, so the effect restarts each time that value changes.
                // It finishes only when the value is exactly true; null or false does nothing.
                LaunchedEffect(picker.switched) { if (picker.switched == true) onFinished() }
                // The panel also receives onFinished directly, so it can end setup without waiting
                // for switched.
                WhoIsWatchingPanel(picker, signedInAsState.value, onFinished)
            }
        }
    }
}
