package com.calrolia.tv.setup

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * The new-home wizard: its steps on one deliberately narrow stage, single column, large
 * type, one visible decision at a time. Ordinary people, 10-foot viewing: nothing lives at
 * the edges, nothing is small.
 *
 * All state lives in [NewServerState]; this composable only renders the current step and
 * hands intent upward via [onDone] / [onFail].
 */
@Composable
fun NewServerScreen(vm: SetupViewModel, state: NewServerState, onDone: () -> Unit, onFail: () -> Unit) {
    // Entering the wizard starts where every first run does; leaving it clears the
    // half-driven state.
    DisposableEffect(Unit) {
        state.beginServerWizard()
        onDispose { state.reset() }
    }

    // The view model's setup is cancelled before the failure is reported upward.
    val onFailSetup = {
        vm.cancelSetup()
        onFail()
    }

    if (state.nativeServer) {
        val actions = state.serverActions
        // If there are no server actions yet, the ordinary steps below are shown instead of the
        // assistant.
        if (actions != null) {
            AssistantScreen(
                onFailSetup = onFailSetup,
                onServerCreated = { onDone() },
                actions = actions,
                // Back returns to the folders step; the folders you entered are kept.
                onBack = { state.backToFolders() },
                suggestedDataPath = state.dataPath.takeIf { it.isNotBlank() },
                initialMediaFolders = state.mediaPaths.map { it.trim() }
                    .filter { folder -> folder.isNotEmpty() },
            )
            return
        }
    }

    NarrowStage {
        // Continue can take a moment; say "Checking…" on the button instead of appearing
        // to do nothing. Guarding with this flag blocks a second press while it runs.
        var checking by remember { mutableStateOf(false) }
        val scope = rememberCoroutineScope()
        val onContinue: () -> Unit = {
            if (!checking) {
                checking = true
                // This coroutine is tied to the composition, so it is cancelled if the screen
                // is left while next() is still working.
                scope.launch {
                    try {
                        state.next()
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        // The step stays where it is; Continue can be pressed again.
                    } finally {
                        checking = false
                    }
                }
            }
        }
        // back() returning false means there is no earlier step; Back then resets the wizard
        // instead of leaving it untouched.
        BackHandler(onBack = { if (!state.back()) state.reset() })
        when (state.step) {
            SetupStep.WARNING -> WarningStep(state, checking, focusLink = false, onContinue = onContinue)
            SetupStep.FREE_LINK_WARNING -> WarningStep(state, checking, focusLink = true, onContinue = onContinue)
            SetupStep.HOST -> HostStep(state, onContinue = onContinue)
            SetupStep.FOLDERS -> FoldersStep(state, onContinue = onContinue)
            SetupStep.REMOTE -> RemoteStep(state, onContinue = onContinue, onCancel = { state.reset() })
            // Later finishes the wizard without credentials.
            SetupStep.CREDENTIALS -> CredentialsStep(state, onContinue = onContinue, onLater = onDone)
        }
    }
}
