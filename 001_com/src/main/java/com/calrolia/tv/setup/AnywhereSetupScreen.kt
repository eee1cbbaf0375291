/*
 * Drives a setup wizard that gives a media server a public web address through a companion
 * container and the user's own Tailscale account. AnywhereState holds the shared progress. The
 * screen reads which step to show from that state. Side effects keyed on its fields move the
 * wizard forward: the server address yields the companion URL, a started file begins the wait for
 * the companion's status, an unclaimed status triggers a claim, and a pending sign-in or approval
 * is polled. Each step composable only renders text and buttons, and reports back by setting flags
 * on the state or by calling onDone and onLater. The closing step loads and saves the set of
 * reachable libraries through the caller's suspend functions.
 */
package com.calrolia.tv.setup

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calrolia.tv.model.Library
import kotlinx.coroutines.delay

/**
 * The whole "watch from anywhere, no PC" wizard, as one composable.
 *
 * It offers the feature, hands the steps off to a phone when shown on a television, shows the
 * compose file to paste, waits for the companion to answer at the address derived from
 * [serverAddress], claims it, follows the Tailscale sign-in and public address approval, and
 * ends with the choice of which libraries travel.
 */
@Composable
fun AnywhereSetupScreen(
    state: AnywhereState,
    compose: CalroliaComposeResult.Generated?,
    serverAddress: String,
    lan: CompanionLan,
    adminCredential: (suspend () -> ServerAdminCredential?)? = null,
    claimCode: (suspend () -> String?)? = null,
    entitled: Boolean?,
    storePrice: String? = null,
    television: Boolean,
    onCopy: ((String) -> Unit)?,
    onShare: ((String) -> Unit)?,
    /** Called when the wizard has finished. */
    onDone: () -> Unit,
    /** Called when the user leaves the wizard to finish later. */
    onLater: () -> Unit,
    loadLibraries: (suspend () -> List<Library>)? = null,
    saveReachableLibraries: (suspend (Set<String>) -> Unit)? = null,
) {
    // The step is recomputed from state on every recomposition, so setting fields such as started,
    // pasted or status changes the screen without any navigation call; television is passed so the
    // same state can lead to a different step on a television.
    val step = state.step(television)
    // Where back leads is decided by AnywhereState.
    val wizardBack = remember(state, television) {
        { state.backFrom(television) }
    }
    // Assigned on every recomposition; remembering the lambda keyed on state and television keeps
    // the same instance unless one of them changes.
    state.onBack = wizardBack

    // The companion's address follows the server address.
    LaunchedEffect(serverAddress) {
        // Runs again only when serverAddress changes; the new companion URL then restarts the
        // waiting, claiming and polling effects that are keyed on it.
        state.companionUrl = companionUrlFor(serverAddress)
    }

    LaunchedEffect(television) {
        // The link is created at most once per state and kept across later runs; when not on a
        // television, nothing is set.
        if (television && state.handoffLink == null) {
            state.handoffLink = SetupHandoff.anywhereLink()
        }
    }

    // Once the file is started, wait for the companion to answer. Looking again clears the
    // timeout and waits once more.
    LaunchedEffect(state.pasted, state.companionUrl, state.lookAgain) {
        val url = state.companionUrl
        // Only the first answer is awaited: once status holds a value, bumping lookAgain does
        // nothing here, and nothing is probed before the file is reported started.
        if (state.pasted && url != null && state.status == null) {
            state.timedOut = false
            // A failed status request becomes null instead of throwing out of the effect; a null
            // result from awaitCompanion marks the wait as timed out, which WaitingStep shows as
            // the "has not heard from it yet" text. This first probe sends no claim token.
            val answer = awaitCompanion { runCatching { lan.status(url, null) }.getOrNull() }
            state.status = answer
            state.timedOut = answer == null
        }
    }

    // Claim the companion once it has answered and is not claimed yet.
    val answered = state.status
    val door = state.companionUrl
    // The keys are the claimed flag and the URL, not the status object, so a new status with the
    // same flag does not start a second claim; claimAttempts <= 0 also limits claiming to a state
    // that has not tried yet.
    LaunchedEffect(answered?.claimed, door) {
        if (door != null && answered != null && !answered.claimed && state.claimAttempts <= 0) {
            // The credential is fetched at most once per state and then kept; a missing callback
            // or a thrown error leaves it null, and the claim still goes ahead.
            if (state.admin == null) {
                state.admin = runCatching { adminCredential?.invoke() }.getOrNull()
            }
            state.claim(lan, door, serverAddress, claimCode)
        }
    }

    // While a Tailscale sign-in or public address approval is pending, ask the companion every
    // two seconds until neither is needed.
    LaunchedEffect(step, state.companionUrl) {
        val url = state.companionUrl
        // && binds tighter than ||, so this returns unless the step is Login or FunnelEnable, and
        // also returns when there is no URL.
        if (step != AnywhereStep.Login && step != AnywhereStep.FunnelEnable || url == null) return@LaunchedEffect
        // The condition is checked before each wait. A failed request keeps the previous status,
        // so polling goes on. A change of step or URL cancels the effect and ends the loop.
        // Example: a status with needsTailscaleLogin true waits 2 s, then stores a fresh status
        // with both flags false, and the loop exits.
        while (state.status?.needsTailscaleLogin == true || state.status?.needsFunnelEnable == true) {
            delay(2_000)
            runCatching { lan.status(url, state.claimToken) }.getOrNull()?.let { state.status = it }
        }
    }

    when (step) {
        AnywhereStep.Offer -> OfferStep(entitled, storePrice, onStart = { state.started = true }, onLater = onLater)
        AnywhereStep.Handoff -> HandoffStep(state.handoffLink, onLater)
        AnywhereStep.Paste -> PasteStep(compose, onCopy, onShare, onStarted = { state.pasted = true })
        // claiming is true as soon as any status has arrived and no claim problem is recorded, so
        // the "switching it on" text stays until the step changes.
        AnywhereStep.Waiting -> WaitingStep(
            timedOut = state.timedOut,
            claiming = state.status != null && state.claimProblem == null,
            problem = state.claimProblem,
            onAgain = state::retryClaim,
            onLater = { state.finish(); onLater() },
        )
        AnywhereStep.FunnelEnable -> FunnelEnableStep(
            enableUrl = state.status?.funnelEnableUrl,
            onLater = { state.finish(); onLater() },
        )
        AnywhereStep.Login -> LoginStep(state.status?.loginUrl) {
            state.finish(); onLater()
        }
        AnywhereStep.Done -> DoneStep(
            tailnet = state.status?.tailnet,
            state = state,
            loadLibraries = loadLibraries,
            saveReachableLibraries = saveReachableLibraries,
            onDone = { state.finish(); onDone() },
        )
    }
}

@Composable
private fun OfferStep(
    entitled: Boolean?,
    storePrice: String?,
    onStart: () -> Unit,
    onLater: () -> Unit,
) {
    StepColumn {
        StepTitle("Watch from anywhere, without a PC")
        StepBody(
            "Your server can have its own web address, through your own free Tailscale account, " +
                "so the phones and televisions in your household can watch when they are not at home. " +
                "Nothing is opened on your router, and your films never pass through Calrolia.",
        )
        Spacer(Modifier.height(12.dp))
        StepBody(AnywhereCopy.offerPrice(entitled, storePrice))
        // null means entitlement is unknown, so the paragraph about unlocking later shows for both
        // false and null.
        if (entitled != true) {
            Spacer(Modifier.height(8.dp))
            StepBody(
                "You can set this up now and unlock it whenever you like - the address is made " +
                    "ready, and it starts working away from home once the unlock is on your account.",
            )
        }
        Spacer(Modifier.height(20.dp))
        PrimaryButton("Set this up", onClick = onStart, autoFocus = true)
        Spacer(Modifier.height(14.dp))
        WizardButton("Not now", false, onClick = onLater)
    }
}

@Composable
private fun PasteStep(
    compose: CalroliaComposeResult.Generated?,
    onCopy: ((String) -> Unit)?,
    onShare: ((String) -> Unit)?,
    onStarted: () -> Unit,
) {
    // Set on the first copy and never cleared while this step stays composed, so the button keeps
    // reading "Copied".
    var copied by remember { mutableStateOf(false) }

    StepColumn {
        StepTitle("One more part, in the same file")
        StepBody(
            "This is the same file you pasted to start your server, with the watching-away-from-home " +
                "part added at the bottom. Replace the whole file with this one and start it again. " +
                "Your server does not restart and nothing it holds is touched - the only new thing is " +
                "the part below it.",
        )
        StepBody(
            "It goes in the same place as before: Container Manager on a Synology, " +
                "or Docker on a TerraMaster.",
        )
        Spacer(Modifier.height(16.dp))

        if (compose == null) {
            // The compose screen could not write a file, so neither can this one.
            StepBody(
                "Calrolia cannot write the file out yet. Go back to the folders you named and " +
                    "check them - the screen there says what needs changing.",
            )
        } else {
            // Trailing whitespace is trimmed only for display; copy and share pass the untrimmed
            // yaml.
            MonoCard(text = compose.yaml.trimEnd(), tall = true)
            Spacer(Modifier.height(12.dp))
            if (onCopy != null) {
                WizardButton(
                    if (copied) "Copied" else "Copy the file",
                    false,
                    onClick = { onCopy(compose.yaml); copied = true },
                )
                Spacer(Modifier.height(10.dp))
            }
            if (onShare != null) {
                // Sending the file to yourself moves it without typing it out.
                WizardButton("Send it to myself", false, onClick = { onShare(compose.yaml) })
                Spacer(Modifier.height(10.dp))
            }
        }

        Spacer(Modifier.height(10.dp))
        // Takes initial focus only when no file is shown; when a file is shown, no button on this
        // step requests focus.
        PrimaryButton("I have started it", onClick = onStarted, autoFocus = compose == null)
    }
}

@Composable
private fun WaitingStep(
    timedOut: Boolean,
    claiming: Boolean,
    problem: String?,
    onAgain: () -> Unit,
    onLater: () -> Unit,
) {
    StepColumn {
        StepTitle(
            when {
                problem != null -> "Calrolia could not switch it on yet"
                else -> "Looking for it on your network"
            },
        )
        // Precedence is a claim problem first, then an active claim, then the plain waiting text,
        // whose wording depends on timedOut.
        when {
            problem != null -> {
                StepBody(problem)
                Spacer(Modifier.height(10.dp))
                StepBody(
                    "Nothing on your server was changed. Your server and everyone watching at " +
                        "home are unaffected.",
                )
            }
            claiming -> StepBody(
                "Calrolia found it and is switching it on. It adds one account to your server " +
                    "for watching away from home, and that takes a few seconds.",
            )
            else -> StepBody(
                if (timedOut) {
                    "Calrolia has not heard from it yet. Either it is still downloading, or your " +
                        "box's Docker did not accept the file - its own log will say which."
                } else {
                    "The first start pulls the part down, which can take a couple of minutes. " +
                        "You can leave this screen open."
                },
            )
        }
        Spacer(Modifier.height(20.dp))
        // Hands the retry to AnywhereState.retryClaim; whatever it resets decides which effect
        // above runs again.
        PrimaryButton("Look again", onClick = onAgain, autoFocus = true)
        Spacer(Modifier.height(14.dp))
        WizardButton("Finish this later", false, onClick = onLater)
    }
}

@Composable
private fun FunnelEnableStep(enableUrl: String?, onLater: () -> Unit) {
    // QrCode.encode may give null, and the result is remembered per URL, so a repeated status with
    // the same URL reuses the matrix.
    val matrix = remember(enableUrl) { enableUrl?.let(QrCode::encode) }
    StepColumn {
        StepTitle("One more click on your Tailscale page")
        StepBody(
            "Your Tailscale account has not allowed a public web address yet, and only you can " +
                "turn that on. Scan this code, or open the link, and approve it there.",
        )
        Spacer(Modifier.height(16.dp))
        when {
            matrix != null -> {
                QrCodeImage(matrix = matrix, size = 240.dp)
                Spacer(Modifier.height(8.dp))
                StepBody("Point your phone's camera at the code.")
            }
            // Reached when a URL exists but could not be encoded; with no URL, neither branch
            // shows anything.
            enableUrl != null -> StepBody("That link is too long for a code, so open it on the device you are holding instead.")
        }
        // The raw link is shown whether or not a code was drawn, so it can still be opened
        // directly.
        if (enableUrl != null) {
            Spacer(Modifier.height(12.dp))
            MonoCard(text = enableUrl)
        }
        Spacer(Modifier.height(12.dp))
        StepBody(
            "You only do this once. Calrolia tries again every few minutes, so this screen moves " +
                "on by itself.",
        )
        Spacer(Modifier.height(20.dp))
        WizardButton("Finish this later", false, onClick = onLater, autoFocus = true)
    }
}

@Composable
private fun LoginStep(loginUrl: String?, onLater: () -> Unit) {
    // Same encode-or-fall-back pattern as FunnelEnableStep, applied to the sign-in URL.
    val matrix = remember(loginUrl) { loginUrl?.let(QrCode::encode) }
    StepColumn {
        StepTitle("One sign-in left")
        StepBody(
            "Your server connects to the internet through your own free Tailscale account, so " +
                "Calrolia never holds a key to it. Scan this code, or open the link, and sign in to Tailscale.",
        )
        Spacer(Modifier.height(16.dp))
        when {
            matrix != null -> {
                QrCodeImage(matrix = matrix, size = 240.dp)
                Spacer(Modifier.height(8.dp))
                StepBody("Point your phone's camera at the code.")
            }
            loginUrl != null -> StepBody("That link is too long for a code, so open it on the device you are holding instead.")
        }
        if (loginUrl != null) {
            Spacer(Modifier.height(12.dp))
            MonoCard(text = loginUrl)
        }
        Spacer(Modifier.height(12.dp))
        StepBody("Calrolia is watching for you to finish. You can leave this screen open.")
        Spacer(Modifier.height(20.dp))
        // Unlike the other steps' exit buttons, this one does not request initial focus.
        WizardButton("Finish this later", false, onClick = onLater)
    }
}

@Composable
private fun HandoffStep(link: String?, onLater: () -> Unit) {
    // If the link is null or cannot be encoded, the code and its spacer are left out and the text
    // column takes the whole row.
    val matrix = remember(link) { link?.let(QrCode::encode) }

    Row(modifier = Modifier.fillMaxWidth()) {
        if (matrix != null) {
            QrCodeImage(matrix = matrix, size = 216.dp)
            Spacer(Modifier.width(28.dp))
        }
        // weight(1f) makes the text column fill whatever width the code leaves.
        Column(modifier = Modifier.weight(1f)) {
            StepTitle("Open the steps on your phone")
            StepBody(
                "Setting this up means pasting a file into your box's Docker page and signing in to " +
                    "Tailscale once - neither belongs on a television. Scan this for the steps on your phone.",
            )
            Spacer(Modifier.height(12.dp))
            MonoCard(text = "tvsetup.example/setup")
            Spacer(Modifier.height(10.dp))
            StepBody(
                "The code opens a page and carries nothing else. No password, no account, " +
                    "and nothing about your home is in it.",
            )
            Spacer(Modifier.height(16.dp))
            WizardButton("Not now", false, onClick = onLater, autoFocus = true)
        }
    }
}

@Composable
private fun DoneStep(
    tailnet: String?,
    state: AnywhereState,
    loadLibraries: (suspend () -> List<Library>)?,
    saveReachableLibraries: (suspend (Set<String>) -> Unit)?,
    onDone: () -> Unit,
) {
    StepColumn {
        StepTitle("Watching away from home is ready")
        StepBody(
            "Your server has its own web address now. It is on the public internet and it is not " +
                "a secret, so the passwords on your server are what keep strangers out.",
        )
        // A null line from doneTailnet skips both the extra paragraph and its spacer.
        AnywhereCopy.doneTailnet(tailnet)?.let { line ->
            Spacer(Modifier.height(10.dp))
            StepBody(line)
        }
        Spacer(Modifier.height(10.dp))
        // Choosing libraries here needs both loading and saving; when either callback is missing,
        // the user is sent to Settings instead.
        if (loadLibraries != null && saveReachableLibraries != null) {
            StepBody(
                "One choice is left: which libraries travel. Nothing leaves home until you pick.",
            )

            // These remembered values live only while this branch stays composed.
            var libraries by remember { mutableStateOf<List<Library>?>(null) }
            var loadFailed by remember { mutableStateOf(false) }
            // onRetry increments this counter, which restarts the loading effect below.
            var loadAttempt by remember { mutableStateOf(0) }
            LaunchedEffect(loadAttempt) {
                loadFailed = false
                // A failed load marks loadFailed only when nothing has loaded yet, so after a
                // failed retry an earlier list stays on screen.
                runCatching { loadLibraries() }
                    .onSuccess { libraries = it }
                    .onFailure { if (libraries == null) loadFailed = true }
            }

            // Present only after a save has failed, and cleared by a later successful save.
            state.librariesProblem?.let {
                Spacer(Modifier.height(10.dp))
                StepBody(it)
                Spacer(Modifier.height(10.dp))
                // A library list that cannot be saved must not keep the user from finishing;
                // Settings still holds the choice.
                WizardButton("Finish without choosing", false, onClick = onDone)
            }

            Spacer(Modifier.height(14.dp))
            // onContinue finishes only while no save problem is recorded; after a failure, the
            // user either saves again successfully or uses "Finish without choosing" above.
            AwayFromHomeStep(
                libraries = libraries,
                loadFailed = loadFailed,
                onRetry = { loadAttempt += 1 },
                saveReachableLibraries = { chosen ->
                    runCatching { saveReachableLibraries(chosen) }
                        .onSuccess { state.librariesProblem = null }
                        .onFailure {
                            // This message is what makes the "Finish without choosing" block above
                            // appear.
                            state.librariesProblem =
                                "Calrolia could not save which libraries travel. You can choose them later in Settings."
                        }
                },
                onContinue = { if (state.librariesProblem == null) onDone() },
            )
        } else {
            // Callers that cannot store a choice send the user to Settings for it.
            StepBody(
                "One choice is left: which libraries travel. Open Settings, then Watch from " +
                    "anywhere, then Which libraries travel - nothing leaves home until you pick.",
            )
            Spacer(Modifier.height(20.dp))
            // Without a picker the step needs no further input, so this button takes focus and
            // finishes through the same onDone path.
            PrimaryButton("Finish", onClick = onDone, autoFocus = true)
        }
    }
}
