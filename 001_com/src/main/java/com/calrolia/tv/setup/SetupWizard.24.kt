package com.calrolia.tv.setup

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.unit.dp
import com.calrolia.tv.model.Library
import com.calrolia.tv.settings.ReachableLibraryRow
import com.calrolia.tv.settings.defaultReachable
import kotlinx.coroutines.CoroutineScope

// This file holds one part of the setup wizard's top-level functions. It covers the
// "away from home" library selection screen, the final done screen, and the focus
// handler for a server row.
@Composable
internal fun awayFromHomeStepContent(
    loadFailed: Boolean,
    onRetry: () -> Unit,
    onContinue: () -> Unit,
    libraries: List<Library>?,
    scope: CoroutineScope,
    saveReachableLibraries: suspend (Set<String>) -> Unit,
    reachable: SnapshotStateMap<String, Boolean>
) {
    StepBody(
        "Set which libraries you can reach when you are away from home. " +
            "Personal libraries stay private - change this any time in Settings."
    )
    Spacer(Modifier.height(24.dp))
    // loadFailed is checked first, so the retry screen shows even while libraries is still null.
    when {
        loadFailed -> {
            // The library list could not be loaded: nothing is changed here; offer a
            // retry or a way to continue.
            StepBody(
                "Couldn't reach your server to list libraries, so nothing will be changed here."
            )
            Spacer(Modifier.height(20.dp))
            PrimaryButton("Retry", onRetry, true)
            Spacer(Modifier.height(14.dp))
            WizardButton("Continue without changing this", false, onContinue)
        }

        libraries == null -> StepBody("Loading your libraries...")
        else -> {
            libraries.forEachIndexed { index, lib ->
                ReachableLibraryRow(
                    name = lib.name,
                    on = reachable[lib.id] == true,
                    onToggle = { reachable[lib.id] = it },
                    autoFocus = index == 0
                )
            }
            Spacer(Modifier.height(8.dp))
            StepBody("Nothing leaves your home unless it is selected above.")
            Spacer(Modifier.height(20.dp))
            PrimaryButton(
                "Save and continue",
                {
                    // Only ids switched on are saved. A library never toggled has no map entry, so
                    // it is left out just like one switched off.
                    persistAndContinue(
                        scope, onContinue, saveReachableLibraries,
                        reachable.filterValues { it }.keys.toSet()
                    )
                }
            )
            Spacer(Modifier.height(14.dp))
            // The notice and its spacer appear only when a text is returned.
            awayFromHomeSkipNotice(libraries)?.let {
                StepBody(it)
                Spacer(Modifier.height(10.dp))
            }
            // Skip saves the default reachable set, chosen by each library's collection type.
            WizardButton("Skip for now", false, {
                // Any toggles made on this screen are ignored here, and only the defaults are
                // saved.
                persistAndContinue(
                    scope, onContinue, saveReachableLibraries,
                    libraries.filter { defaultReachable(it.collectionType) }.map { it.id }.toSet()
                )
            })
        }
    }
}

@Composable
internal fun doneStepContent(onEnter: () -> Unit) {
    StepTitle("You're all set.", true)
    StepBody("Enjoy your library.", true)
    Spacer(Modifier.height(40.dp))
    PrimaryButton("Enter Calrolia", onEnter, true)
}

// Mirrors a server row's focus state into its focused flag.
private fun serverRowFocused(focused: MutableState<Boolean>, focusState: FocusState) {
    focused.value = focusState.isFocused
}
