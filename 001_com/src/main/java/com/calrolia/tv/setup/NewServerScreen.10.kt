package com.calrolia.tv.setup

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calrolia.tv.setup.pchost.PcHostBringUp
import kotlinx.coroutines.CoroutineScope

/**
 * The body of the new-server screen: one step of the arc at a time, picked by [NewServerState.step].
 */
@Composable
private fun NewServerSteps(
    state: NewServerState,
    canHostHere: Boolean,
    pcLane: PcHostBringUp?,
    scope: CoroutineScope,
    onCopy: (String) -> Unit,
    onShare: (String) -> Unit,
    claimCode: suspend () -> String?,
    postClaim: suspend (String, String, String, String) -> Unit,
    anywhereBranch: (@Composable (AnywhereState, CalroliaComposeResult.Generated?, () -> Unit, () -> Unit) -> Unit)?,
    onOwnerContinue: () -> Unit,
    onCreate: () -> Unit,
    onDone: () -> Unit,
    onBack: () -> Unit,
    adminPasswordState: MutableState<String>,
    passwordProblemState: MutableState<String?>,
) {
    // These delegate to caller-owned state, so the typed password and its problem survive step
    // changes and recomposition.
    var adminPassword by adminPasswordState
    var passwordProblem by passwordProblemState
    when (state.step) {
        NewServerStep.Host -> HostStep(
            state.host,
            canHostHere,
            remember(state, canHostHere) {
                { chosen: ServerHost ->
                    state.host = chosen
                    // Choosing a host on a device that cannot host here puts the flow on the PC
                    // lane, which decides where Folders leads next.
                    state.onPcLane = !canHostHere
                    state.step = NewServerStep.Folders
                }
            },
        )

        NewServerStep.Folders -> FoldersStep(
            state,
            remember(state, pcLane) {
                {
                    // The PC lane only applies when there is a PC bring-up to hand the build to.
                    if (state.onPcLane && pcLane != null) {
                        state.step = NewServerStep.PcDocker
                    } else {
                        // With no PC bring-up, a PC-lane choice still falls back to Paste rather
                        // than stalling on PC steps.
                        state.step = NewServerStep.Paste
                    }
                }
            },
        )

        NewServerStep.PcDocker,
        NewServerStep.PcWorking,
        NewServerStep.PcFirewall,
        NewServerStep.PcSleep,
        NewServerStep.PcAddress -> {
            // A PC step can be current while pcLane is null, so this branch shows guidance instead
            // of the PC steps.
            if (pcLane != null) {
                PcHostSteps(state, pcLane, scope, onCopy)
            } else {
                StepTitle("Setting a server up on a Windows PC is something Calrolia does from the PC itself. Open Calrolia there and start this again, and it will do the whole thing for you.")
            }
        }

        NewServerStep.Paste -> PasteStep(
            state,
            onCopy,
            onShare,
            remember(state) { { state.step = NewServerStep.Finding } },
            remember(state) { { state.step = NewServerStep.Folders } },
        )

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
                    // Any edit clears the shown password problem, so an old error never sits
                    // beside new input.
                    passwordProblem = null
                }
            },
            passwordProblem,
            onOwnerContinue,
        )

        // Working and Creating show the same copy.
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
                    // Anywhere is shown only when a branch is supplied and the state offers it;
                    // otherwise the flow goes straight to Done.
                    state.step = if (anywhereBranch != null && state.offersAnywhere) {
                        NewServerStep.Anywhere
                    } else {
                        NewServerStep.Done
                    }
                }
            },
        )

        // With no branch, this step renders nothing, and both callbacks end at Done.
        NewServerStep.Anywhere -> anywhereBranch?.invoke(
            state.anywhere,
            state.compose(true) as? CalroliaComposeResult.Generated,
            remember(state) { { state.step = NewServerStep.Done } },
            remember(state) { { state.step = NewServerStep.Done } },
        )

        NewServerStep.Done -> {
            StepTitle("Done - go watch something")
            // With no report, the summary counts 0 libraries. The name is trimmed so stray spaces
            // from typing stay out of the sentence.
            StepBody(NewServerCopy.doneSummary(state.serverName.trim(), state.report?.created?.size ?: 0))
            Spacer(Modifier.height(10.dp))
            StepBody(
                if (state.connectedToAccount) {
                    "Posters and information arrive on their own, in the background, while nothing is playing. The wall filling in with colour is the progress bar."
                } else {
                    "Your own artwork shows now. Posters and details for everything else start once this server is connected to your Calrolia account - Settings, then Server settings, then Connect this server to your Calrolia account."
                },
            )
            // Each failed library adds its own reason below the summary.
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
            PrimaryButton(
                "Try again",
                remember(state) { { state.step = NewServerStep.Owner } },
                true,
            )
        }
    }
}

/**
 * Copy for the new-server screen.
 */
private object NewServerCopy {

    fun doneSummary(name: String, created: Int): String {
        // Only a count of 1 is singular: 0 gives "0 libraries", 1 gives "1 library", 3 gives "3
        // libraries".
        val libraries = if (created == 1) "1 library" else "$created libraries"
        return "$name is up with $libraries. You watch from the wall, same as this box - Settings is only for fixing things. One thing on Plex: a folder that was ALREADY a Plex library stays one, so its posters come from sources we never asked for; a folder Plex only offered us instead got posters from TMDB."
    }
}
