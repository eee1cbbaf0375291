package com.calrolia.tv.reach

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.calrolia.tv.data.AppPrefs
import com.calrolia.tv.data.Transport
import com.calrolia.tv.model.Library
import com.calrolia.tv.source.BackendKind
import com.calrolia.tv.source.MediaSourceSelection
import kotlinx.coroutines.launch

/**
 * Builds the away-libraries notice state. The coordinator is created once per prefs store, so callers
 * can pass the transport accessor inline without changing the remember keys. Whenever the libraries or
 * the on-screen flag change, non-empty library lists are recorded and, while on screen, the current
 * notice is read back.
 */
@Composable
fun rememberAwayNoteState(
    prefs: AppPrefs,
    transport: () -> Transport?,
    libraries: List<Library>,
    onScreen: Boolean,
): AwayNoteState {
    // Keyed on prefs only, so the backend check and the first transport accessor stay fixed until
    // prefs changes.
    val coordinator = remember(prefs) {
        AwayLibrariesNotice(
            AppPrefsAwayLibrariesStore(prefs),
            MediaSourceSelection.current == BackendKind.JELLYFIN,
            // An unknown transport counts as LAN, as the program's TransportClassifier has it.
            { transport() ?: Transport.LAN },
        )
    }
    val scope = rememberCoroutineScope()

    var state by remember { mutableStateOf<AwayNotice?>(null) }
    LaunchedEffect(libraries, onScreen) {
        if (libraries.isNotEmpty()) coordinator.record(libraries)
        // Off screen, the last notice is kept rather than cleared.
        if (onScreen) state = coordinator.peek()
    }

    // Remembered on what it captures so the returned state stays equal across recompositions.
    val dismiss: () -> Unit = remember(scope, coordinator) {
        {
            // Cleared first so the notice hides at once; the store write runs in the composition's
            // scope and is cancelled if this leaves composition.
            state = null
            scope.launch { coordinator.dismiss() }
        }
    }
    return AwayNoteState(notice = state, dismiss = dismiss)
}
