/*
 * Builds the server-finding step of new-server setup, plus a helper that tells whether input comes
 * from keys. FindingStep reads probe, lookedAndMissed and typingAddress on the shared
 * NewServerState to pick one of three screens. It returns early after each one, so only one screen
 * renders. It writes address and typingAddress back to the state. The search screen bumps
 * findAttempt instead of calling a callback, while the miss screen sends every action to
 * onLookAgain.
 */
package com.calrolia.tv.setup

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.InputModeManager
import androidx.compose.ui.unit.dp

/**
 * True when the input mode is Keyboard, and otherwise whenever touchModeIsAFinger is false.
 */
internal fun InputModeManager.forKeys() = inputMode == InputMode.Keyboard || !touchModeIsAFinger

/**
 * The step that finds the server. It shows one of three things: a fresh server that is
 * ready to be set up, the search while it is still running, or what to try when the
 * search found nothing.
 */
@Composable
internal fun FindingStep(state: NewServerState, onContinue: () -> Unit, onLookAgain: () -> Unit) {
    val found = state.probe
    // Only an explicit false counts as fresh. A probe whose startupWizardCompleted is null or true
    // falls through to the search or miss screen.
    if (found != null && found.startupWizardCompleted == false) {
        StepTitle(NewServerCopy.foundFresh(found.serverName))
        Spacer(Modifier.height(20.dp))
        PrimaryButton("Continue", onClick = onContinue, autoFocus = true)
        return
    }
    if (!state.lookedAndMissed) {
        StepTitle("Looking for your new server...")
        SearchingLine("It usually answers within a few seconds of starting. Calrolia is watching your home network for it.")
        Spacer(Modifier.height(20.dp))
        // This step only ever sets typingAddress to true, so here the button gives way to the
        // field and never comes back.
        if (state.typingAddress) {
            WizardTextField(
                value = state.address,
                onValueChange = { state.address = it },
                placeholder = "192.168.1.20:8100",
                onDone = { state.findAttempt++ },
                autoFocus = true,
            )
            Spacer(Modifier.height(12.dp))
            // Done on the field and this button both increment findAttempt on the state rather
            // than calling a callback. Nothing in this function reads the value back.
            PrimaryButton("Use this address", onClick = { state.findAttempt++ })
        } else {
            // Lets the user type the server's address by hand instead of waiting.
            WizardButton("I know the address", false, onClick = { state.typingAddress = true }, autoFocus = true)
        }
        return
    }
    StepTitle("Calrolia has not found it yet")
    StepBody("Four things this usually is. The container may still be starting - the first start unpacks the app and can take a minute. Another media server on the same box, Jellyfin for example, may be answering the search first. This device may be on a different network from your box - a guest network, or a separate band your router keeps apart. Or something on your network is quietly dropping the message Calrolia uses to find things.")
    Spacer(Modifier.height(12.dp))
    StepBody(NewServerCopy.findingMissAction(state.host))
    // The address can also be typed in here.
    Spacer(Modifier.height(10.dp))
    WizardTextField(
        value = state.address,
        onValueChange = { state.address = it },
        placeholder = "192.168.1.20:8100",
        onDone = onLookAgain,
        autoFocus = true,
    )
    Spacer(Modifier.height(16.dp))
    Row(verticalAlignment = Alignment.Top) {
        // Done on the field, this button and Look again all call onLookAgain, so a typed address
        // and a plain retry share one path.
        PrimaryButton("Use this address", onClick = onLookAgain)
        Spacer(Modifier.width(12.dp))
        WizardButton("Look again", false, onClick = onLookAgain)
    }
}
