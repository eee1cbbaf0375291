/*
 * Composable entry points for the setup wizard's sign-in, library, away-from-home and done steps,
 * each wrapping a matching content composable in StepColumn and passing callbacks through
 * unchanged. The sign-in and away-from-home steps also own remembered UI state and a
 * composition-bound coroutine scope, which they hand to their content so it can read, update and
 * launch work against them.
 */
package com.calrolia.tv.setup

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import com.calrolia.tv.model.Library
import com.calrolia.tv.settings.defaultReachable
import com.calrolia.tv.source.SetupFlow

@Composable
internal fun PasswordSignIn(
    flow: SetupFlow,
    copy: WizardCopy,
    onSignedIn: () -> Unit,
    onCancel: () -> Unit,
    quickConnectAvailable: Boolean = true,
    quickConnectEnabled: Boolean? = null,
) {
    // Not wrapped in remember, so the screen copy is rebuilt on every recomposition from the
    // current flow and quick connect flags.
    val screen = SignInCopy.credentialForm(
        flow,
        copy,
        quickConnectEnabled,
        quickConnectAvailable,
        false,
    )
    // The scope is cancelled when this step leaves the composition, so work the content launches
    // through it stops with the screen.
    val scope = rememberCoroutineScope()
    // Form state is handed to the screen content as state holders so it can read and update it.
    val username = remember { mutableStateOf("") }
    // These remember calls take no key, so the values survive recomposition and a change of flow,
    // but reset if the step leaves and re-enters the composition.
    val password = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val forgot = remember { mutableStateOf(false) }

    StepColumn {
        PasswordSignInContent(
            screen,
            copy,
            scope,
            flow,
            onSignedIn,
            forgot,
            username,
            busy,
            error,
            password,
            onCancel,
        )
    }
}

@Composable
internal fun LibrariesStep(
    libraries: List<Library>?,
    loadFailed: Boolean,
    onRetry: () -> Unit,
    onContinue: () -> Unit,
) {
    StepColumn {
        LibrariesStepContent(libraries, loadFailed, onRetry, onContinue)
    }
}

/**
 * Per-library choice of which libraries are reachable away from home.
 */
@Composable
fun AwayFromHomeStep(
    libraries: List<Library>?,
    loadFailed: Boolean,
    onRetry: () -> Unit,
    saveReachableLibraries: suspend (Set<String>) -> Unit,
    onContinue: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Each library starts at the default reachability for its collection type;
    // rebuilt whenever the library list changes.
    val reachable = remember(libraries) {
        mutableStateMapOf<String, Boolean>().apply {
            // A null list leaves the map empty, and a repeated id keeps the value of its last
            // occurrence.
            libraries?.forEach { this[it.id] = defaultReachable(it.collectionType) }
        }
    }
    StepColumn {
        awayFromHomeStepContent(loadFailed, onRetry, onContinue, libraries, scope, saveReachableLibraries, reachable)
    }
}

@Composable
internal fun DoneStep(onEnter: () -> Unit) {
    // Only this step overrides StepColumn's alignment, centring its content horizontally.
    StepColumn(alignment = Alignment.CenterHorizontally) {
        doneStepContent(onEnter)
    }
}
