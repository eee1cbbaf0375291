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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.MainScope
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
        val onContinue: () -> Unit = {
            if (!checking) {
                checking = true
                // This coroutine is not tied to the composition, so it keeps running if the screen
                // is left while next() is still working.
                MainScope().launch {
                    state.next()
                    checking = false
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

@Composable
private fun FoldersStep(state: NewServerState, onContinue: () -> Unit) {
    val hint = if (state.host == ServerHost.LINUX) "/srv/media"
    else "/volume1/media on a Synology, /Volume1/media on a TerraMaster"
    // Focus lands on Continue when a folder is already filled in.
    val focusContinue = remember { state.mediaPaths.any { it.isNotBlank() } }

    StepTitle("Where are your films?")
    StepBody("Name the folder your films are in, as your box sees it. Calrolia reads it and never writes to it - not to rename a file, not to tidy anything up, not ever.")
    Spacer(Modifier.height(16.dp))

    state.mediaPaths.forEachIndexed { i, value ->
        // Keyed on the focus bump so a requested refocus rebuilds the field.
        key(state.focusBump, i) {
            // Without a key, remember reads focusField only when the field is first built, so
            // typing never pulls focus; only a change in focusBump rebuilds the field and re-reads
            // it.
            val focusThis = remember { i == state.focusField }
            WizardTextField(value, { state.editFolder(i, it) }, {}, hint, focusThis)
        }
        // The first folder has no Remove button, so this screen never removes the first field.
        if (i > 0) {
            Spacer(Modifier.height(6.dp))
            WizardButton("Remove", false, { state.removeFolder(i) })
        }
        Spacer(Modifier.height(10.dp))
    }

    // Add is offered only while there are fewer than two folders, so this screen adds at most a
    // second one.
    if (state.mediaPaths.size < 2) {
        WizardButton("Add another folder", false, { state.addFolder() })
        Spacer(Modifier.height(6.dp))
        StepBody("On a second drive? Add it here. Each folder you name stays its own place - Calrolia never moves anything between them.")
    }

    Spacer(Modifier.height(20.dp))
    StepTitle("How to name your films")
    StepBody("One folder per film, named Title (Year), with the film inside it named the same way. That is all that is needed - everything else arrives on its own.")
    Spacer(Modifier.height(8.dp))
    MonoCard("Movies/Blade Runner (1982)/Blade Runner (1982).mkv\nTelevision/Breaking Bad (2008)/Season 01/Breaking Bad S01E01.mkv")
    Spacer(Modifier.height(8.dp))
    StepBody("If your folders already have artwork and information files in them from another app, they are read and they win over anything fetched later. Your own edits are never overwritten.")

    if (state.asksForDataFolder) {
        Spacer(Modifier.height(20.dp))
        StepTitle("Where should the server keep its own data?")
        StepBody("This folder is the server's own: your libraries, your household's accounts, and everybody's watch history are kept in it, and it is the one folder here to back up. Keep it outside your films folders, and if it is not on your box yet, make it there before you start the server.")
        Spacer(Modifier.height(8.dp))
        WizardTextField(
            state.dataPath,
            state::editDataPath,
            {},
            if (state.host == ServerHost.LINUX) "/srv/calrolia-data"
            else "/volume1/docker/calrolia-data on a Synology, /Volume1/docker/calrolia-data on a TerraMaster",
        )
    }

    Spacer(Modifier.height(20.dp))
    PrimaryButton("Continue", onContinue, focusContinue)
}
