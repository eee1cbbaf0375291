@file:JvmName("NewServerScreenKt")

package com.calrolia.tv.setup

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calrolia.tv.claim.ClaimAttempt
import com.calrolia.tv.claim.ClaimBlock
import com.calrolia.tv.claim.ClaimFlow
import com.calrolia.tv.claim.ClaimPreconditions
import com.calrolia.tv.claim.ClaimStep
import kotlinx.coroutines.launch

// Draws the account-connection step of the new server screen and its states, and starts the claim flow.
@Composable
private fun ClaimStepScreen(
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
            checkPreconditions = { ClaimPreconditions(true, true, true) },
            fetchCode = claimCode,
            postClaim = { code, replace -> postClaim(normalizeAddress(state.address), token, code, replace) },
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
                    onClick = { if (line == null) scope.launch { flow.start() } },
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
                    onClick = { scope.launch { flow.confirmReplace() } },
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
                        onClick = { scope.launch { flow.tryAgain() } },
                    )
                    Spacer(Modifier.width(12.dp))
                }
                PrimaryButton("Continue", onClick = onFinished, true)
            }
        }
    }
}
