/*
 * Renders the new-server setup wizard one screen at a time. NewServerSteps switches on state.step
 * and gives each step callbacks that change the shared NewServerState, mostly by reassigning
 * state.step, and that choice picks the next screen. The admin password and its problem message
 * sit in MutableState handed in by the caller, so they survive moving between steps. FoldersStep
 * lays out the media folder fields, an optional data folder field and a Continue button that
 * returns control through onContinue. Callbacks are wrapped in remember, keyed on the values they
 * capture, so they keep one identity across recompositions.
 */
package com.calrolia.tv.setup

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calrolia.tv.claim.ClaimAttempt
import com.calrolia.tv.setup.pchost.PcHostBringUp
import kotlinx.coroutines.CoroutineScope

/**
 * The body of the new-server screen: one step of the arc at a time, picked by [NewServerState.step].
 */
@Composable
internal fun NewServerSteps(
    state: NewServerState,
    canHostHere: Boolean,
    pcLane: PcHostBringUp?,
    scope: CoroutineScope,
    onCopy: ((String) -> Unit)?,
    onShare: ((String) -> Unit)?,
    claimCode: (suspend () -> String)?,
    postClaim: (suspend (String, String, String, Boolean) -> ClaimAttempt)?,
    anywhereBranch: (@Composable (AnywhereState, CalroliaComposeResult.Generated?, () -> Unit, () -> Unit) -> Unit)?,
    onOwnerContinue: () -> Unit,
    onCreate: () -> Unit,
    onDone: () -> Unit,
    onBack: () -> Unit,
    adminPasswordState: MutableState<String>,
    passwordProblemState: MutableState<String?>,
) {
    // Delegating to the caller's MutableState means a typed password and its problem text are not
    // lost when the step changes and the Owner screen leaves composition.
    var adminPassword by adminPasswordState
    var passwordProblem by passwordProblemState
    when (state.step) {
        NewServerStep.Host -> HostStep(
            state.host,
            canHostHere,
            remember(state, canHostHere) {
                { chosen: ServerHost ->
                    // Choosing a host on a device that cannot host here keeps the Host step, with
                    // its note; otherwise the flow moves on to Folders.
                    pickHost(state, canHostHere, chosen)
                }
            },
        )

        NewServerStep.Folders -> FoldersStep(
            state,
            remember(state, pcLane) {
                {
                    // The PC lane only applies when there is a PC bring-up to hand the build to.
                    if (state.onPcLane && pcLane != null) {
                        // onPcLane alone is not enough: with onPcLane true but pcLane null the
                        // flow falls through to Paste instead of the PC steps.
                        state.step = NewServerStep.PcDocker
                    } else {
                        state.step = NewServerStep.Paste
                    }
                }
            },
        )

        // All five PC steps share this branch and render through PcHostSteps with the whole state.
        // Without a pcLane, any of them shows only the note about starting from the PC.
        NewServerStep.PcDocker,
        NewServerStep.PcWorking,
        NewServerStep.PcFirewall,
        NewServerStep.PcSleep,
        NewServerStep.PcAddress -> {
            if (pcLane != null) {
                PcHostSteps(state, pcLane, scope, onCopy)
            } else {
                StepTitle("Setting a server up on a Windows PC is something Calrolia does from the PC itself. Open Calrolia there and start this again, and it will do the whole thing for you.")
            }
        }

        // Paste goes forward to Finding and back to Folders.
        NewServerStep.Paste -> PasteStep(
            state,
            onCopy,
            onShare,
            remember(state) { { state.step = NewServerStep.Finding } },
            remember(state) { { state.step = NewServerStep.Folders } },
        )

        // The retry callback keeps the step at Finding and only counts up findAttempt, for example
        // from 2 to 3.
        NewServerStep.Finding -> FindingStep(
            state,
            remember(state) { { state.step = NewServerStep.Owner } },
            remember(state) { { state.findAttempt += 1 } },
        )

        NewServerStep.Owner -> OwnerStep(
            state,
            adminPassword,
            remember {
                { typed: String ->
                    adminPassword = typed
                    // Clearing the problem on each keystroke drops a stale complaint as soon as
                    // the user edits the password.
                    passwordProblem = null
                }
            },
            passwordProblem,
            onOwnerContinue,
        )

        // Working and Creating show identical text.
        NewServerStep.Working -> {
            StepTitle("Creating your libraries...")
            StepBody("This takes a moment. Nothing else on your box is touched.")
        }

        NewServerStep.Confirm -> ConfirmStep(state, onCreate)

        NewServerStep.Creating -> {
            StepTitle("Creating your libraries...")
            StepBody("This takes a moment. Nothing else on your box is touched.")
        }

        NewServerStep.Claim -> ClaimStepScreen(
            state,
            claimCode,
            postClaim,
            remember(state, anywhereBranch) {
                {
                    // Anywhere is reached only when a branch was supplied and the state offers it.
                    // Otherwise the claim ends at Done.
                    state.step = if (anywhereBranch != null && state.offersAnywhere) {
                        NewServerStep.Anywhere
                    } else {
                        NewServerStep.Done
                    }
                }
            },
        )

        // With no anywhereBranch this step renders nothing. A compose result that is not Generated
        // reaches the branch as null. Both callbacks lead to Done.
        NewServerStep.Anywhere -> anywhereBranch?.invoke(
            state.anywhere,
            state.compose(true) as? CalroliaComposeResult.Generated,
            remember(state) { { state.step = NewServerStep.Done } },
            remember(state) { { state.step = NewServerStep.Done } },
        )

        NewServerStep.Done -> {
            StepTitle("Done - go watch something")
            // Without a report the count given to doneSummary is 0.
            StepBody(NewServerCopy.doneSummary(state.serverName.trim(), state.report?.created?.size ?: 0))
            Spacer(Modifier.height(10.dp))
            StepBody(
                if (state.connectedToAccount) {
                    "Posters and information arrive on their own, in the background, while nothing is playing. The wall filling in with colour is the progress bar."
                } else {
                    "Your own artwork shows now. Posters and details for everything else start once this server is connected to your Calrolia account - Settings, then Server settings, then Connect this server to your Calrolia account."
                },
            )
            // Each failed entry in the report gets its own line with its why text, and any
            // state.problem follows after all of them.
            state.report?.failed?.forEach {
                Spacer(Modifier.height(8.dp))
                StepBody(it.why)
            }
            state.problem?.let {
                Spacer(Modifier.height(8.dp))
                StepBody(it)
            }
            Spacer(Modifier.height(20.dp))
            PrimaryButton("Start watching", onDone, true)
        }

        NewServerStep.AlreadySetUp -> {
            StepTitle("That server is already set up")
            StepBody("There is a Calrolia server on that address and somebody has already been through this with it. Nothing is wrong with it - connect to it instead of starting a new one.")
            Spacer(Modifier.height(20.dp))
            PrimaryButton("Connect to that server instead", onBack, true)
        }

        NewServerStep.Failed -> {
            StepTitle("That did not finish")
            state.problem?.let {
                StepBody(it)
            }
            Spacer(Modifier.height(20.dp))
            // Try again returns to Owner, so values already held in state, such as the folders,
            // are reused rather than asked for again.
            PrimaryButton(
                "Try again",
                remember(state) { { state.step = NewServerStep.Owner } },
                true,
            )
        }
    }
}

/**
 * Shows the films folder fields, the naming guidance and, when asked, the server data folder.
 * Every edit is written straight into state. Continue defers the next step to onContinue.
 */
@Composable
private fun FoldersStep(state: NewServerState, onContinue: () -> Unit) {
    // Every host other than LINUX gets the NAS-style example paths.
    val hint = if (state.host == ServerHost.LINUX) "/srv/media"
    else "/volume1/media on a Synology, /Volume1/media on a TerraMaster"
    // Focus lands on Continue when a folder is already filled in.
    val focusContinue = remember { state.mediaPaths.any { it.isNotBlank() } }

    StepTitle("Where are your films?")
    StepBody("Name the folder your films are in, as your box sees it. Calrolia reads it and never writes to it - not to rename a file, not to tidy anything up, not ever.")
    Spacer(Modifier.height(16.dp))

    state.mediaPaths.forEachIndexed { i, value ->
        // Keyed on the focus bump so a requested refocus rebuilds the field.
        key(state.focusBump, i) {
            // Remembered inside key(state.focusBump, i), so it is worked out again only when the
            // bump or the index changes. For example, with focusField 1 and focusBump raised,
            // field 1 is rebuilt and asks for focus while field 0 does not.
            val focusThis = remember { i == state.focusField }
            WizardTextField(value, { state.mediaPaths[i] = it }, {}, hint, focusThis)
        }
        // Only fields after the first get a Remove button, so this screen never offers to remove
        // the first folder.
        if (i > 0) {
            Spacer(Modifier.height(6.dp))
            WizardButton("Remove", false, { state.removeFolder(i) })
        }
        Spacer(Modifier.height(10.dp))
    }

    // The add button shows only while fewer than two folders are listed, so this screen offers at
    // most two.
    if (state.mediaPaths.size < 2) {
        WizardButton("Add another folder", false, { state.addFolder() })
        Spacer(Modifier.height(6.dp))
        StepBody("On a second drive? Add it here. Each folder you name stays its own place - Calrolia never moves anything between them.")
    }

    Spacer(Modifier.height(20.dp))
    StepTitle("How to name your films")
    StepBody("One folder per film, named Title (Year), with the film inside it named the same way. That is all that is needed - everything else arrives on its own.")
    Spacer(Modifier.height(8.dp))
    MonoCard("Movies/Blade Runner (1982)/Blade Runner (1982).mkv\nTelevision/Breaking Bad (2008)/Season 01/Breaking Bad S01E01.mkv")
    Spacer(Modifier.height(8.dp))
    StepBody("If your folders already have artwork and information files in them from another app, they are read and they win over anything fetched later. Your own edits are never overwritten.")

    // The data folder field appears only when the state asks for it, and its edits pass through
    // state.editDataPath.
    if (state.asksForDataFolder) {
        Spacer(Modifier.height(20.dp))
        StepTitle("Where should the server keep its own data?")
        StepBody("This folder is the server's own: your libraries, your household's accounts, and everybody's watch history are kept in it, and it is the one folder here to back up. Keep it outside your films folders, and if it is not on your box yet, make it there before you start the server.")
        Spacer(Modifier.height(8.dp))
        WizardTextField(
            state.dataPath,
            state::editDataPath,
            {},
            if (state.host == ServerHost.LINUX) "/srv/calrolia-data"
            else "/volume1/docker/calrolia-data on a Synology, /Volume1/docker/calrolia-data on a TerraMaster",
        )
    }

    Spacer(Modifier.height(20.dp))
    // focusContinue was fixed at first composition, so filling a folder in later does not move the
    // initial focus to Continue.
    PrimaryButton("Continue", onContinue, focusContinue)
}
