/*
 * Runs a step-by-step wizard that makes the server reachable away from home. The main composable
 * derives the current step from the shared AnywhereState and draws one private step composable for
 * it. Effects keyed on that state do the work in order: they derive the companion URL from the
 * server address, wait for the companion to answer once the user says the file was pasted, claim
 * it once, then poll its status every two seconds while a Tailscale sign-in or approval is
 * pending. Each answer is written back into state, and the screen is redrawn from it. On a
 * television the flow shows a QR hand-off instead.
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
import kotlinx.coroutines.delay

/** Walks through making the server reachable away from home. */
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
    onDone: () -> Unit,
    onLater: () -> Unit,
) {
    // Recomputed on every recomposition, so a state write that changes its value swaps the step
    // shown and re-keys the polling effect below.
    val step = state.step(television)
    // Reassigned on each recomposition so the back handler always uses the current television
    // flag.
    state.onBack = { state.backFrom(television) }

    // A new address recomputes the URL, and the new URL re-keys the waiting, claim and polling
    // effects.
    LaunchedEffect(serverAddress) { state.companionUrl = companionUrlFor(serverAddress) }

    // A television hands setup over to a phone, so it needs a link to show.
    LaunchedEffect(television) {
        // An existing link is kept, so toggling television does not fetch a new one.
        if (television && state.handoffLink == null) {
            state.handoffLink = SetupHandoff.anywhereLink()
        }
    }

    // Waits for the companion to answer once the file has been pasted.
    LaunchedEffect(state.pasted, state.companionUrl, state.lookAgain) {
        val url = state.companionUrl
        // Bumping lookAgain re-runs this effect, but it waits again only while no status has been
        // stored.
        if (state.pasted && url != null && state.status == null) {
            // Clear an earlier timeout before looking again.
            state.timedOut = false
            // Asks without a claim token because nothing is claimed yet. A null answer is recorded
            // as a timeout, which WaitingStep shows as its not-heard-yet text.
            val answer = awaitCompanion { lan.status(url, null) }
            state.status = answer
            state.timedOut = answer == null
        }
    }

    // Claims the companion once it has answered and is not claimed yet.
    val answered = state.status
    // Read into locals so the effect keys and the check inside use the same values from this
    // composition.
    val door = state.companionUrl
    LaunchedEffect(answered?.claimed, door) {
        // Skipped once claimAttempts is above zero, so re-keying on a new status or URL does not
        // start a second claim by itself. It is also skipped when the answer already reports
        // claimed.
        if (door != null && answered != null && !answered.claimed && state.claimAttempts <= 0) {
            // The credential is fetched once and cached in state. A thrown error or a missing
            // provider leaves it null, and the claim goes ahead without it.
            if (state.admin == null) state.admin = runCatching { adminCredential?.invoke() }.getOrNull()
            state.claim(lan, door, serverAddress, claimCode)
        }
    }

    // Polls every two seconds while Tailscale still needs a sign-in or an approval.
    LaunchedEffect(step, state.companionUrl) {
        // Both guards return early instead of looping, so the effect stays idle until the step or
        // URL key changes.
        val url = state.companionUrl ?: return@LaunchedEffect
        if (step != AnywhereStep.Login && step != AnywhereStep.FunnelEnable) return@LaunchedEffect
        // The loop ends once the stored status needs neither a sign-in nor an approval. A null
        // status also ends it.
        while (state.status?.needsTailscaleLogin == true || state.status?.needsFunnelEnable == true) {
            delay(2_000)
            // Sends the claim token, unlike the first wait. A failed or null call keeps the old
            // status, and the loop tries again after the next two-second delay.
            val next = runCatching { lan.status(url, state.claimToken) }.getOrNull() ?: continue
            state.status = next
        }
    }

    // Waiting, Login, FunnelEnable and Done call state.finish() before leaving. Offer and Handoff
    // call onLater directly, without finishing.
    when (step) {
        AnywhereStep.Offer -> OfferStep(entitled, storePrice, onStart = { state.started = true }, onLater = onLater)
        AnywhereStep.Handoff -> HandoffStep(state.handoffLink, onLater)
        AnywhereStep.Paste -> PasteStep(compose, onCopy, onShare) { state.pasted = true }
        // claiming is true once the companion has answered and no claim problem is set.
        AnywhereStep.Waiting -> WaitingStep(
            timedOut = state.timedOut,
            claiming = state.status != null && state.claimProblem == null,
            problem = state.claimProblem,
            onAgain = state::retryClaim,
            onLater = { state.finish(); onLater() },
        )
        AnywhereStep.Login -> LoginStep(
            loginUrl = state.status?.loginUrl,
            onLater = { state.finish(); onLater() },
        )
        AnywhereStep.FunnelEnable -> FunnelEnableStep(
            enableUrl = state.status?.funnelEnableUrl,
            onLater = { state.finish(); onLater() },
        )
        AnywhereStep.Done -> DoneStep(state.status?.tailnet) { state.finish(); onDone() }
    }
}

@Composable
private fun OfferStep(entitled: Boolean?, storePrice: String?, onStart: () -> Unit, onLater: () -> Unit) {
    StepColumn {
        StepTitle("Watch from anywhere, without a PC")
        StepBody(
            "Your server can have its own private web address, through your own free Tailscale account, so " +
                "the phones and televisions in your household can watch when they are not at home. Nothing is " +
                "opened on your router, and your films never pass through Calrolia.",
        )
        Spacer(Modifier.height(12.dp))
        StepBody(AnywhereCopy.offerPrice(entitled, storePrice))
        // A null entitlement, meaning it is still unknown, also shows this paragraph, because only
        // true skips it.
        if (entitled != true) {
            Spacer(Modifier.height(8.dp))
            StepBody(
                "You can set this up now and unlock it whenever you like - the address is made ready, and it " +
                    "starts working away from home once the unlock is on your account.",
            )
        }
        Spacer(Modifier.height(20.dp))
        PrimaryButton("Set this up", onStart, true)
        Spacer(Modifier.height(14.dp))
        WizardButton("Not now", primary = false, onClick = onLater)
    }
}

@Composable
private fun PasteStep(
    compose: CalroliaComposeResult.Generated?,
    onCopy: ((String) -> Unit)?,
    onShare: ((String) -> Unit)?,
    onStarted: () -> Unit,
) {
    // Held in local memory only: it resets when this step leaves composition and stays true after
    // the first copy.
    var copied by remember { mutableStateOf(false) }
    StepColumn {
        StepTitle("One more part, in the same file")
        StepBody(
            "This is the same file you pasted to start your server, with the watching-away-from-home part " +
                "added at the bottom. Replace the whole file with this one and start it again. Your server " +
                "does not restart and nothing it holds is touched - the only new thing is the part below it.",
        )
        StepBody("It goes in the same place as before: Container Manager on a Synology, or Docker on a TerraMaster.")
        Spacer(Modifier.height(16.dp))
        // With no generated file there is nothing to copy or share, so neither button appears.
        if (compose == null) {
            StepBody(
                "Calrolia cannot write the file out yet. Go back to the folders you named and check them - the " +
                    "screen there says what needs changing.",
            )
        } else {
            // Trailing whitespace is trimmed for display only. Copy and share pass the untrimmed
            // yaml.
            MonoCard(compose.yaml.trimEnd(), true)
            Spacer(Modifier.height(12.dp))
            // Each button exists only when the host supplied its callback.
            if (onCopy != null) {
                WizardButton(
                    if (copied) "Copied" else "Copy the file",
                    primary = false,
                    onClick = { onCopy(compose.yaml); copied = true },
                )
                Spacer(Modifier.height(10.dp))
            }
            if (onShare != null) {
                WizardButton("Send it to myself", primary = false, onClick = { onShare(compose.yaml) })
                Spacer(Modifier.height(10.dp))
            }
        }
        Spacer(Modifier.height(10.dp))
        PrimaryButton("I have started it", onStarted, compose == null)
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
        StepTitle(if (problem == null) "Looking for it on your network" else "Calrolia could not switch it on yet")
        // Text precedence: a claim problem first, then claiming, then the timeout or first-start
        // message.
        when {
            problem != null -> {
                StepBody(problem)
                Spacer(Modifier.height(10.dp))
                StepBody(
                    "Nothing on your server was changed. Your server and everyone watching at home are unaffected.",
                )
            }
            claiming -> StepBody(
                "Calrolia found it and is switching it on. It adds one account to your server for watching away " +
                    "from home, and that takes a few seconds.",
            )
            else -> StepBody(
                if (timedOut) {
                    "Calrolia has not heard from it yet. Either it is still downloading, or your box's Docker " +
                        "did not accept the file - its own log will say which."
                } else {
                    "The first start pulls the part down, which can take a couple of minutes. You can leave this " +
                        "screen open."
                },
            )
        }
        Spacer(Modifier.height(20.dp))
        // Wired to state.retryClaim by the caller, and shown in every branch of this step.
        PrimaryButton("Look again", onAgain, true)
        Spacer(Modifier.height(14.dp))
        WizardButton("Finish this later", primary = false, onClick = onLater)
    }
}

@Composable
private fun FunnelEnableStep(enableUrl: String?, onLater: () -> Unit) {
    StepColumn {
        StepTitle("One more click on your Tailscale page")
        StepBody(
            "Your Tailscale account has not allowed a private web address yet, and only you can turn that on. " +
                "Scan this code, or open the link, and approve it there.",
        )
        Spacer(Modifier.height(16.dp))
        // Keyed on the URL, so the code is re-encoded only when polling brings a new link. A null
        // matrix with a non-null URL is treated as too long to encode, and only the text link is
        // offered.
        val matrix = remember(enableUrl) { enableUrl?.let(QrCode::encode) }
        if (matrix != null) {
            QrCodeImage(matrix, 240.dp)
            Spacer(Modifier.height(8.dp))
            StepBody("Point your phone's camera at the code.")
        } else if (enableUrl != null) {
            StepBody("That link is too long for a code, so open it on the device you are holding instead.")
        }
        if (enableUrl != null) {
            Spacer(Modifier.height(12.dp))
            MonoCard(enableUrl)
        }
        Spacer(Modifier.height(12.dp))
        StepBody(
            "You only do this once. Calrolia tries again every few minutes, so this screen moves on by itself.",
        )
        Spacer(Modifier.height(20.dp))
        WizardButton("Finish this later", primary = false, onClick = onLater, autoFocus = true)
    }
}

@Composable
private fun LoginStep(loginUrl: String?, onLater: () -> Unit) {
    StepColumn {
        StepTitle("One sign-in left")
        StepBody(
            "Your server connects to the internet through your own free Tailscale account, so Calrolia never " +
                "holds a key to it. Scan this code, or open the link, and sign in to Tailscale.",
        )
        Spacer(Modifier.height(16.dp))
        // Same rule as the approval step: a URL that cannot be encoded falls back to the text link
        // alone.
        val matrix = remember(loginUrl) { loginUrl?.let(QrCode::encode) }
        if (matrix != null) {
            QrCodeImage(matrix, 240.dp)
            Spacer(Modifier.height(8.dp))
            StepBody("Point your phone's camera at the code.")
        } else if (loginUrl != null) {
            StepBody("That link is too long for a code, so open it on the device you are holding instead.")
        }
        if (loginUrl != null) {
            Spacer(Modifier.height(12.dp))
            MonoCard(loginUrl)
        }
        Spacer(Modifier.height(12.dp))
        StepBody("Calrolia is watching for you to finish. You can leave this screen open.")
        Spacer(Modifier.height(20.dp))
        WizardButton("Finish this later", primary = false, onClick = onLater)
    }
}

/** Shown on a television: a code that carries setup on to a phone. */
@Composable
private fun HandoffStep(link: String?, onLater: () -> Unit) {
    // With no link yet, the code and its gap are left out, and the text column takes the whole row
    // through its weight.
    val matrix = remember(link) { link?.let(QrCode::encode) }
    val qrSide = 216.dp
    Row(Modifier.fillMaxWidth()) {
        if (matrix != null) {
            QrCodeImage(matrix, qrSide)
            Spacer(Modifier.width(28.dp))
        }
        Column(Modifier.weight(1f)) {
            StepTitle("Carry on on your phone")
            StepBody(
                "Setting this up means pasting a file into your box's own Docker page and signing in to " +
                    "Tailscale once, and neither of those belongs on a television. Scan this and carry on there.",
            )
            Spacer(Modifier.height(12.dp))
            MonoCard("handoff.example/setup", false)
            Spacer(Modifier.height(10.dp))
            StepBody(
                "The code opens a page and carries nothing else. No password, no account, and nothing about " +
                    "your home is in it.",
            )
            Spacer(Modifier.height(16.dp))
            WizardButton("Not now", primary = false, onClick = onLater, autoFocus = true)
        }
    }
}

@Composable
private fun DoneStep(tailnet: String?, onDone: () -> Unit) {
    StepColumn {
        StepTitle("Watching away from home is ready")
        StepBody(
            "Your server has its own private address now. Sign in to Calrolia on a phone or a television while " +
                "you are out, and your libraries will be there.",
        )
        // When doneTailnet returns null, both the extra paragraph and its spacer are skipped.
        AnywhereCopy.doneTailnet(tailnet)?.let {
            Spacer(Modifier.height(10.dp))
            StepBody(it)
        }
        Spacer(Modifier.height(20.dp))
        PrimaryButton("Finish", onDone, true)
    }
}
