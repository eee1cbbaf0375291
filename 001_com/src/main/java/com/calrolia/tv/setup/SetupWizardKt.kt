/*
 * Signs in by quick connect: one effect starts a handshake and stores either it or an error
 * message in remembered state, and setting the handshake restarts a second effect that waits for
 * approval and then completes sign-in.
 */
package com.calrolia.tv.setup

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.calrolia.tv.source.QuickConnectHandshake
import com.calrolia.tv.source.SetupFlow

// Starts a quick-connect handshake, waits for approval and then completes sign-in.
@Composable
internal fun QuickConnectSignIn(lane: WizardCopy.CodeLane, flow: SetupFlow, onSignedIn: () -> Unit, onUsePassword: () -> Unit) {
    val copy = SignInCopy.codeScreen(lane, false)
    val handshakeDelegate = remember { mutableStateOf<QuickConnectHandshake?>(null) }
    var handshake by handshakeDelegate
    val errorDelegate = remember { mutableStateOf<String?>(null) }
    var error by errorDelegate

    // Keyed on Unit, so the handshake starts only once while this composable stays in composition.
    LaunchedEffect(Unit) {
        runCatching { flow.startQuickConnect() }
            .onSuccess { handshake = it }
            .onFailure { error = flow.signInErrorMessage(it) }
    }
    // The first run sees null and returns at once; each new handshake value cancels and restarts
    // this block.
    LaunchedEffect(handshake) {
        val current = handshake ?: return@LaunchedEffect
        // A false result is shown as the expired message, and sign-in is not attempted.
        if (!awaitQuickConnectApproval(flow, current.secret)) {
            error = copy.expired
            return@LaunchedEffect
        }
        runCatching { flow.completeQuickConnect(current.secret) }
            .onSuccess { onSignedIn() }
            .onFailure { error = flow.signInErrorMessage(it) }
    }
    StepColumn {
        // Gets the state holders, not their values, so it can read and write error and handshake.
        QuickConnectCodeContent(
            screen = copy,
            onUsePassword = onUsePassword,
            error = errorDelegate,
            handshake = handshakeDelegate,
        )
    }
}
