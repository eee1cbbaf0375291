package com.calrolia.tv.setup

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.calrolia.tv.members.ProfileFlow
import com.calrolia.tv.members.ProfileNameInput
import com.calrolia.tv.members.ProfileStage
import com.calrolia.tv.migrate.MigrateCopy
import com.calrolia.tv.model.Library
import com.calrolia.tv.source.BackendKind
import com.calrolia.tv.source.SetupFlow
import kotlinx.coroutines.Job

@Composable
fun SetupWizard(
    flow: SetupFlow,
    saveReachableLibraries: suspend (Set<String>) -> Unit,
    loadLibraries: suspend () -> List<Library>,
    onFinished: () -> Unit,
    shell: SetupShell,
    /** Asks for the password before the profile picker. */
    signInPasswordFirst: Boolean = false,
    /** Offers pairing instead of signing in. Null where it is not offered. */
    onPairInstead: (() -> Unit)? = null,
    /** The way out of the wizard. Null where none is offered. */
    onLeaveSetup: (() -> Unit)? = null,
    /** Where OS Back goes while the wizard runs. Null where no gate is wired. */
    backGate: SetupBackGate? = null,
    /** The rescue door beneath the find-server step. Null where it is not offered. */
    findServerRescue: (@Composable (() -> Unit) -> Unit)? = null,
    /** The NAS setup branch. Null where it is not offered. */
    nasBranch: (@Composable (NasSetupState, String?, () -> Unit, () -> Unit) -> Unit)? = null,
    /** The "set up a new server" branch. Null where it is not offered. */
    newServerBranch: (@Composable (NewServerState, () -> Unit, () -> Unit) -> Unit)? = null,
    /** Lets the user choose the backend kind. Null where it is not offered. */
    backendChoice: (@Composable ((BackendKind) -> Unit, () -> Unit) -> Unit)? = null,
    /** The auto-detect doors. Null where they are not offered. */
    autoDetect: AutoDetectDoors? = null,
    /** The "Coming from Plex?" detour. Null where it is not offered. */
    migrateFromPlex: (@Composable (MigrateDetourState, () -> Unit) -> Unit)? = null,
    /** The name of the source being migrated from, for the detour's title. Null falls
     *  back to "Coming from Plex?". */
    migrateSourceName: String? = null,
    /** What the wizard remembers from an earlier setup. Null hides it. */
    setupMemory: SetupMemory? = null,
    /** The who's-watching doors; their name input is used by the profile takeover,
     *  which otherwise falls back to a plain field. */
    whoIsWatching: WhoIsWatchingDoors? = null,
) {
    // The state holders, not just their values, go to the back handlers and the content, so those
    // can write the step and other states back.
    val stepDelegate = remember { mutableStateOf(WizardStep.Welcome) }
    var step by stepDelegate
    // The join verdict; it shapes the walk of steps below.
    val verdictDelegate = remember { mutableStateOf<JoinVerdict?>(null) }
    var verdict by verdictDelegate
    val checkingDelegate = remember { mutableStateOf(false) }
    var checking by checkingDelegate
    // The profile flow that takes over the wizard once chosen.
    val pickerDelegate = remember { mutableStateOf<ProfileFlow?>(null) }
    var picker by pickerDelegate
    val signedInAsDelegate = remember { mutableStateOf<String?>(null) }
    var signedInAs by signedInAsDelegate
    // The background join in flight.
    val joinJob = remember { arrayOfNulls<Job>(1) }
    val scope = rememberCoroutineScope()
    // The steps to walk, as the first-owner rule shapes them from the join verdict.
    val steps = FirstOwnerRule.walk(wizardStepsFor(flow.backendKind), verdict)
    // Whether this walk signs in before finding the server.
    val signInFirst = WizardStep.SignIn in steps &&
        steps.indexOf(WizardStep.SignIn) < steps.indexOf(WizardStep.FindServer)
    val nas = rememberNasSetupState()
    val newServer = rememberNewServerState()
    val backend = rememberBackendChoiceState()
    val auto = rememberAutoDetectState()
    val copy = wizardCopyFor(flow.backendKind, auto.productName)
    val migrate = rememberMigrateDetourState()
    val directServerEntryDelegate = remember { mutableStateOf(false) }
    var directServerEntry by directServerEntryDelegate
    // The library state below is keyed on this, so a new connection attempt starts it fresh.
    val connectionAttemptDelegate = remember { mutableStateOf(0) }
    var connectionAttempt by connectionAttemptDelegate
    // Keyed on connectionAttempt, so bumping it throws away the loaded list and the failure flag,
    // and the effect below then fetches again.
    val librariesDelegate = remember(connectionAttempt) { mutableStateOf<List<Library>?>(null) }
    var libraries by librariesDelegate
    val libraryLoadFailedDelegate = remember(connectionAttempt) { mutableStateOf(false) }
    var libraryLoadFailed by libraryLoadFailedDelegate
    // Bumped to re-run a failed library load.
    val libraryLoadAttemptDelegate = remember { mutableStateOf(0) }
    var libraryLoadAttempt by libraryLoadAttemptDelegate

    // Fetch the libraries when reaching the library or away-from-home step. Keyed on the
    // attempt counters so a retry re-runs it; the null guard stops a loaded list from
    // being fetched twice.
    LaunchedEffect(step, libraryLoadAttempt, connectionAttempt) {
        // Other steps leave the list as it stands. Moving back onto either step re-runs this, and
        // the null guard decides whether it fetches.
        if (step != WizardStep.Libraries && step != WizardStep.AwayFromHome) return@LaunchedEffect
        // A list that is already loaded, even an empty one, is not fetched again. Only a null
        // list, whether never loaded or failed, reaches the fetch.
        if (libraries != null) return@LaunchedEffect
        // Cleared before the fetch so a retry no longer shows the failed title while it waits.
        libraryLoadFailed = false
        // Any thrown failure becomes null here instead of escaping the effect.
        libraries = runCatching { loadLibraries() }.getOrNull()
        // A null result is the only failure signal. An empty list counts as loaded, not failed.
        libraryLoadFailed = libraries == null
    }

    if (backGate != null) {
        // SideEffect runs after every committed composition, so the gate always gets the current
        // steps and states, not the ones from the first pass.
        SideEffect {
            installBackGate(backGate, steps, nas, newServer, migrate, onLeaveSetup, stepDelegate,
                onFinished, joinJob, backendChoice, backend, auto, pickerDelegate, checkingDelegate,
                verdictDelegate)
        }
    }

    // Once chosen, the profile takeover owns the whole screen on the Done step.
    val takeover = picker
    // At the LIST stage the normal wizard renders instead, and the list shows inside the Done
    // step.
    if (step == WizardStep.Done && takeover != null && takeover.stage != ProfileStage.LIST) {
        val nameInput = whoIsWatching?.nameInput ?: ProfileNameInput.Field
        WhoIsWatchingTakeover(takeover, nameInput)
        // Returning here skips the scaffold, so no header or step bar shows beside the takeover.
        return
    }

    // The step where the backend chooser sits, until a backend is chosen.
    val chooserAt = if (backend.chosen != null) null else steps.getOrNull(1)

    // The header: the detour's and the new-server branch's own titles first, then the step's.
    val title = if (migrate.active) migrateSourceName?.let { MigrateCopy.title(it) } ?: "Coming from Plex?"
        else if (newServer.active && newServer.step == NewServerStep.Anywhere) "Watch from anywhere"
        else if (newServer.active) "Set up a new server"
        else stepTitleFor(step, copy, libraries, libraryLoadFailed)

    // Back and content get the same steps list, so the walk they follow matches the one the
    // scaffold shows.
    WizardScaffold(steps, step, title, onBack = {
        goBack(onFinished, joinJob, nas, newServer, migrate, backendChoice, backend, auto,
            steps, onLeaveSetup, pickerDelegate, stepDelegate,
            checkingDelegate, verdictDelegate)
    }) { SetupWizardStepContent(shell, onFinished, steps, onLeaveSetup, newServerBranch, newServer,
        backendChoice, chooserAt, autoDetect, auto, backend, onPairInstead, flow, copy, signInFirst,
        findServerRescue, nasBranch, nas, signInPasswordFirst, joinJob, whoIsWatching, scope,
        setupMemory, migrate, migrateFromPlex, saveReachableLibraries,
        stepDelegate, pickerDelegate, checkingDelegate, verdictDelegate, directServerEntryDelegate,
        connectionAttemptDelegate, signedInAsDelegate,
        librariesDelegate, libraryLoadFailedDelegate, libraryLoadAttemptDelegate) }
}
