package com.calrolia.tv.setup

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calrolia.tv.claim.ClaimAttempt
import com.calrolia.tv.claim.ClaimBlock
import com.calrolia.tv.claim.ClaimFlow
import com.calrolia.tv.claim.ClaimPreconditions
import com.calrolia.tv.claim.ClaimStep
import com.calrolia.tv.setup.pchost.PcHostBringUp
import com.calrolia.tv.setup.pchost.PcHostOps
import com.calrolia.tv.source.DiscoveredServer
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** How long the find step keeps looking before it gives up. */
private const val FIND_WINDOW_MS = 90_000L

/** Pause between two looks on the find step. */
private const val FIND_POLL_MS = 2_000L

private const val MAX_FOLDERS_ON_SCREEN = 2

/**
 * Used when the found server reports no name or a blank one.
 */
private const val DEFAULT_SERVER_NAME = "Home"

private const val CONTINUE = "Continue"

private const val TRY_AGAIN = "Try again"

private const val FAILED_TITLE = "That did not finish"

private const val SIGN_IN_FAILED =
    "Your server is set up and your libraries were made. Calrolia could not sign in to it just now - open it from the start screen and sign in with the name and password you just chose."

/**
 * Setup screen for a new server: finds it, checks whether it is already
 * set up, and lays out the setup steps.
 */
@Composable
fun NewServerScreen(
    state: NewServerState,
    doors: NewServerDoors,
    discover: suspend () -> List<DiscoveredServer>,
    signIn: suspend (serverName: String, userName: String, password: String) -> Boolean,
    claimCode: (suspend () -> String)?,
    postClaim: (suspend (String, String, String, Boolean) -> ClaimAttempt)?,
    onCopy: ((String) -> Unit)?,
    onShare: ((String) -> Unit)?,
    /**
     * Lets this device host the server. Null where the device can't host
     * one; then there is no hosting lane.
     */
    pcHost: PcHostOps? = null,
    /**
     * Link for handing setup over to another device. When set, the screen
     * shows it first until the user chooses to set up here instead.
     */
    handoff: String? = null,
    /**
     * Optional composable slot for the Anywhere branch of the setup steps.
     */
    anywhereBranch: (@Composable (AnywhereState, CalroliaComposeResult.Generated?, () -> Unit, () -> Unit) -> Unit)? = null,
    onDone: () -> Unit,
    onBack: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val adminPassword = remember { mutableStateOf("") }
    val passwordProblem = remember { mutableStateOf<String?>(null) }
    val bringUp = remember(doors) { NewServerBringUp(doors) }
    val canHostHere = pcHost != null
    val pcLane = remember(pcHost, doors) { pcHost?.let { PcHostBringUp(it, doors) } }

    // Look for the server while on the find step. A typed address is probed
    // directly; otherwise the discovered servers are probed for a fresh one.
    // Clearing on entry lets Try again start over. When the find window runs
    // out without a server, the state is marked looked-and-missed.
    LaunchedEffect(state.step, state.findAttempt) {
        if (state.step != NewServerStep.Finding) return@LaunchedEffect
        state.lookedAndMissed = false
        state.probe = null
        var waitedMs = 0L
        // Only the delays count toward the window, so at most 45 looks (90,000 / 2,000) are made.
        // Time spent probing and discovering adds to the real wait.
        while (waitedMs < FIND_WINDOW_MS && state.probe == null) {
            // A typed address takes priority over discovery and only has to be a Calrolia server,
            // so one already set up can still be found. Discovered servers must be fresh.
            val typed = state.address.trim().takeIf { it.isNotEmpty() }?.let { normalizeAddress(it) }
            if (typed != null) {
                val found = doors.probe(typed)
                if (found != null && found.isCalroliaServer) {
                    state.address = typed
                    state.probe = found
                    break
                }
            } else {
                // A discovery failure counts as no candidates, so the loop keeps polling instead
                // of ending.
                val candidates = runCatching { discover() }.getOrDefault(emptyList()).map { it.address }
                for (candidate in candidates) {
                    val found = doors.probe(candidate)
                    if (found != null && found.isFreshCalroliaServer) {
                        state.address = candidate
                        state.probe = found
                        // This break leaves only the for loop. The probe now being set is what
                        // ends the while loop.
                        break
                    }
                }
            }
            if (state.probe == null) {
                delay(FIND_POLL_MS)
                waitedMs += FIND_POLL_MS
            }
        }
        if (state.probe == null) state.lookedAndMissed = true
    }
    // Once a server is found, move on if it is already set up; otherwise
    // prefill the server name when none has been typed.
    LaunchedEffect(state.probe) {
        val found = state.probe ?: return@LaunchedEffect
        // Ignores a probe that arrives after the step has moved on from finding.
        if (state.step != NewServerStep.Finding) return@LaunchedEffect
        // A null flag counts as not set up.
        if (found.startupWizardCompleted == true) {
            state.step = NewServerStep.AlreadySetUp
        } else if (state.serverName.isBlank()) {
            state.serverName = found.serverName?.takeIf { it.isNotBlank() } ?: DEFAULT_SERVER_NAME
        }
    }

    // The effects above are already launched, so finding can run while the handoff link shows.
    if (handoff != null && !state.handoffAnswered) {
        // Show the handoff link first until the user chooses to set up on
        // this device.
        val onHereInstead = remember(state) { { state.handoffAnswered = true } }
        HandoffStep(handoff, onHereInstead)
        return
    }

    StepColumn {
        NewServerSteps(
            state,
            canHostHere,
            pcLane,
            scope,
            onCopy,
            onShare,
            claimCode,
            postClaim,
            anywhereBranch,
            coldBootAction(state, scope, adminPassword, passwordProblem, bringUp),
            createAction(state, scope, bringUp, signIn, adminPassword),
            onDone,
            onBack,
            adminPassword,
            passwordProblem
        )
    }
}

// Draws the account-connection step of the new server screen and its states, and starts the claim flow.
@Composable
internal fun ClaimStepScreen(
    state: NewServerState,
    claimCode: (suspend () -> String)?,
    postClaim: (suspend (address: String, token: String, code: String, replace: Boolean) -> ClaimAttempt)?,
    onFinished: () -> Unit,
) {
    val token = state.token
    // Any missing piece means no claim can be made here. Only the way to connect later is shown,
    // and the function returns before the scope and flow are created.
    if (claimCode == null || postClaim == null || token == null) {
        StepTitle("Connect it to your Calrolia account")
        StepBody("This is optional. A server that is never connected keeps working exactly as it does now - it just never fetches anything.")
        Spacer(Modifier.height(10.dp))
        StepBody("Posters and details for films your folders do not describe arrive only once this server is connected to your Calrolia account. To do it later: sign in to your Calrolia account from Settings (on a TV, under Pair a device), then open Server settings and choose Connect this server to your Calrolia account.")
        Spacer(Modifier.height(20.dp))
        PrimaryButton("Continue", onClick = onFinished, true)
        return
    }

    val scope = rememberCoroutineScope()
    // The flow is rebuilt only when the token changes, since the token is captured here. The
    // address is read from state on each post, so a later edit to it is still used.
    val flow = remember(token) {
        ClaimFlow(
            preconditions = { ClaimPreconditions(true, true, true) },
            mint = claimCode,
            post = { code, replace -> postClaim(normalizeAddress(state.address), token, code, replace) },
        )
    }

    StepTitle("Connect it to your Calrolia account")
    StepBody("This is optional. A server that is never connected keeps working exactly as it does now - it just never fetches anything.")
    Spacer(Modifier.height(12.dp))

    when (val step = flow.step) {
        is ClaimStep.Idle, is ClaimStep.Working -> {
            // Non-null only while Working. It doubles as a busy flag: the start button ignores
            // taps while a claim is in progress.
            val line = (step as? ClaimStep.Working)?.line
            StepBody(line ?: "Turns on artwork and information for films your folders do not already describe")
            Spacer(Modifier.height(20.dp))
            Row {
                PrimaryButton(
                    "Connect this server to your Calrolia account",
                    onClick = { if (line == null) scope.launch { claimStepConnectAuto(flow) } },
                    true,
                )
                Spacer(Modifier.width(12.dp))
                WizardButton("Not now", false, onClick = onFinished)
            }
        }

        is ClaimStep.CannotStart -> {
            StepBody(step.headline)
            StepBody(step.body)
            Spacer(Modifier.height(20.dp))
            // Continue is always offered, so a blocked claim never stops setup.
            PrimaryButton("Continue", onClick = onFinished, true)
            // Without an account on this device, point to where the server can be set up instead.
            if (step.block == ClaimBlock.NO_ACCOUNT) {
                Spacer(Modifier.height(8.dp))
                StepBody("Set this server up from Calrolia on your phone or your computer, signed in to your Calrolia account.")
            }
        }

        is ClaimStep.OfferReplace -> {
            // Runs once when this step first shows. The flag is set even if the user then chooses
            // "Leave it where it is", since the server is already attached to some account.
            LaunchedEffect(Unit) { state.connectedToAccount = true }
            StepBody(step.detail)
            Spacer(Modifier.height(8.dp))
            StepBody("This server already belongs to a Calrolia account. Moving it attaches it to the account this device is signed in to instead. Your films, your libraries, and everybody's watch history stay exactly as they are; only where artwork and information come from changes.")
            Spacer(Modifier.height(20.dp))
            Row {
                WizardButton(
                    "Yes, move it to this account",
                    false,
                    onClick = { scope.launch { claimStepConnectForced(flow) } },
                )
                Spacer(Modifier.width(12.dp))
                PrimaryButton("Leave it where it is", onClick = onFinished, true)
            }
        }

        is ClaimStep.Connected -> {
            // Runs once when Connected first shows, so recomposition does not set the flag again.
            LaunchedEffect(Unit) { state.connectedToAccount = true }
            StepBody(step.detail)
            Spacer(Modifier.height(20.dp))
            PrimaryButton("Continue", onClick = onFinished, true)
        }

        is ClaimStep.Failed -> {
            StepBody(step.headline)
            step.detail?.let { StepBody(it) }
            StepBody(step.whatToDo)
            Spacer(Modifier.height(20.dp))
            Row {
                // When a retry cannot help, only Continue is offered.
                if (step.canTryAgain) {
                    WizardButton(
                        "Try again",
                        false,
                        onClick = { scope.launch { claimStepConnectRetry(flow) } },
                    )
                    Spacer(Modifier.width(12.dp))
                }
                PrimaryButton("Continue", onClick = onFinished, true)
            }
        }
    }
}
