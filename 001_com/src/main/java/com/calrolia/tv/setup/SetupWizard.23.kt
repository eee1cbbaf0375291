/*
 * Composables for two setup wizard steps, plus helpers for per-library away-from-home choices. The
 * password step keeps no state of its own: it reads and writes caller-owned MutableState holders,
 * and it passes those holders to passwordSignInSubmit. The libraries step picks its message and
 * buttons from a load-failed flag and a nullable list. The reachability helpers write true or
 * false per library id into a SnapshotStateMap, and on save they pass on only the ids set to true.
 */
package com.calrolia.tv.setup

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calrolia.tv.model.Library
import com.calrolia.tv.source.SetupFlow
import kotlinx.coroutines.CoroutineScope

/**
 * Username/password sign-in. The "forgot" rung swaps the form for advice on getting the password reset.
 */
@Composable
internal fun PasswordSignInContent(
    screen: SignInCopy.CredentialForm,
    copy: WizardCopy,
    scope: CoroutineScope,
    flow: SetupFlow,
    onSignedIn: () -> Unit,
    forgotState: MutableState<Boolean>,
    usernameState: MutableState<String>,
    busyState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    passwordState: MutableState<String>,
    onCancel: () -> Unit,
) {
    // These delegates write straight into the caller's holders. Busy and error are only read here,
    // and they change through the holders handed to the submit helper.
    var username by usernameState
    var password by passwordState
    val busy by busyState
    val error by errorState
    var forgot by forgotState

    // Checks the fields, then signs in with them through the flow.
    fun submit() = passwordSignInSubmit(copy, scope, busyState, usernameState, errorState, flow, passwordState, onSignedIn)

    // The advice replaces the whole form and returns early. The typed fields are kept in the
    // caller's state holders, so Close brings them back intact.
    if (forgot) {
        StepBody(
            "Ask the person who runs your Halden server to set you a new one. They do it in the Halden app " +
                "on a Windows PC: Settings, then Server settings, then Household members. halden.example/household " +
                "has the rest.",
        )
        // Compact metrics shrink this gap from 12dp to 8dp.
        Spacer(
Modifier.height(if (LocalWizardMetrics.current.compact) 8.dp else 12.dp))
        StepBody(
            "If you run the server yourself, the recovery steps are at halden.example/server-settings, under Password.",
        )
        Spacer(Modifier.height(14.dp))
        // Clearing forgot makes the next recomposition draw the form again, and autoFocus puts a
        // remote's focus on Close right away.
        WizardButton("Close", primary = true, onClick = { forgot = false }, autoFocus = true)
        return
    }
    StepBody(screen.line)
    Spacer(Modifier.height(if (LocalWizardMetrics.current.compact) 12.dp else 24.dp))
    val usernameField = copy.usernameField
    // With no username field in the copy, only the password field shows, and it takes autoFocus
    // instead, so just one field asks for focus.
    if (usernameField != null) {
        // The keyboard action on either field submits, the same as pressing the primary button.
        WizardTextField(username, { username = it }, { submit() }, usernameField.label, autoFocus = true)
        Spacer(Modifier.height(10.dp))
    }
    WizardTextField(
        password,
        { password = it },
        { submit() },
        copy.secretLabel,
        autoFocus = usernameField == null,
        secret = true,
    )
    // The spacer and message appear only while error is non-null.
    error?.let {
        Spacer(Modifier.height(10.dp))
        StepBody(it)
    }
    Spacer(Modifier.height(14.dp))
    // While busy the label switches to the busy text and the button is disabled, so a second
    // submit can't start during a sign-in.
    WizardButton(
        if (busy) screen.primaryBusy else screen.primary,
        primary = true,
        onClick = { submit() },
        enabled = !busy,
    )
    // This extra button appears only when the screen supplies a code-lane rung, and it leaves
    // through onCancel.
    screen.codeLaneRung?.let { rung ->
        Spacer(Modifier.height(10.dp))
        WizardButton(rung, primary = false, onClick = onCancel, enabled = !busy)
    }
    Spacer(Modifier.height(10.dp))
    // This is disabled while busy, so the advice can't replace the form during a sign-in.
    WizardButton(screen.forgotRung, primary = false, onClick = { forgot = true }, enabled = !busy)
}

@Composable
internal fun LibrariesStepContent(
    libraries: List<Library>?,
    loadFailed: Boolean,
    onRetry: () -> Unit,
    onContinue: () -> Unit,
) {
    // Branch order matters: loadFailed wins even over a list, and null means loading. For example,
    // size 1 gives "Found 1 library" and size 3 gives "Found 3 libraries".
    StepBody(
        when {
            loadFailed -> "Couldn't reach your server to list libraries. Check that it is running, then retry."
            libraries == null -> "Checking your libraries..."
            libraries.isEmpty() -> "Connected. No libraries to show yet."
            else -> "Found ${libraries.size} ${if (libraries.size == 1) "library" else "libraries"}, ready to browse. " +
                "Artwork and info come straight from your server."
        },
    )
    Spacer(Modifier.height(28.dp))
    // After a failure, Retry gets focus and Continue anyway stays as the secondary way out.
    if (loadFailed) {
        PrimaryButton("Retry", onRetry, autoFocus = true)
        Spacer(Modifier.height(14.dp))
        WizardButton("Continue anyway", primary = false, onClick = onContinue)
    } else {
        PrimaryButton("Continue", onContinue, autoFocus = true)
    }
}

/** Records whether [lib] should be reachable away from home. */
private fun setReachableAwayFromHome(reachable: SnapshotStateMap<String, Boolean>, lib: Library, isReachable: Boolean) {
    // Setting false keeps an entry for that id rather than removing it, and a repeated call just
    // overwrites it.
    reachable[lib.id] = isReachable
}

/** Hands the ids of the libraries flagged as reachable away from home to [persistAndContinue]. */
private fun awayFromHomeSave(
    reachable: SnapshotStateMap<String, Boolean>,
    persistAndContinue: (Set<String>) -> Unit,
) {
    // Only entries set to true pass, so {a=true, b=false} gives {a}. An empty map still calls
    // persistAndContinue with an empty set.
    val flagged = reachable.filterValues { it }.keys.toSet()
    persistAndContinue(flagged)
}
