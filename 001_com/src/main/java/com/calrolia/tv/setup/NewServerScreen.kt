package com.calrolia.tv.setup

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.calrolia.tv.claim.ClaimAttempt
import com.calrolia.tv.setup.pchost.PcHostBringUp
import com.calrolia.tv.setup.pchost.PcHostOps
import com.calrolia.tv.source.DiscoveredServer
import kotlinx.coroutines.delay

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
    anywhereBranch: (@Composable (AnywhereState, CalroliaComposeResult.Generated, () -> Unit, () -> Unit) -> Unit)? = null,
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
                if (found != null && found.isCalroliaServer()) {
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
                    if (found != null && found.isFreshCalroliaServer()) {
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
            bringUp,
            signIn,
            claimCode,
            postClaim,
            anywhereBranch,
            onDone,
            onBack,
            adminPassword,
            passwordProblem
        )
    }
}
