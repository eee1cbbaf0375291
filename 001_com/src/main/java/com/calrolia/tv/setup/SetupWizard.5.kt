package com.calrolia.tv.setup

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.gestures.BringIntoViewSpec
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calrolia.tv.model.Library
import com.calrolia.tv.reach.namedLibraryList
import com.calrolia.tv.settings.defaultReachable
import com.calrolia.tv.source.BackendKind
import kotlinx.coroutines.launch


// Offers pairing with a code as the way out when the server can't be reached directly.
@Composable
fun PairRung(onPairInstead: () -> Unit) {
    Spacer(Modifier.height(20.dp))
    WizardButton("Not on your home network? Pair with a code", primary = false, onClick = onPairInstead)
}

// The typed-address form: the user enters the server address and it is probed. Without an
// address probe among the doors the step shows nothing.
@Composable
internal fun TypedAddressStep(
    doors: AutoDetectDoors,
    state: AutoDetectState,
    onAnswered: (BackendKind) -> Unit,
    lead: String? = null,
    onPairInstead: (() -> Unit)? = null,
) {
    val scope = rememberCoroutineScope()
    // Pre-filled from any address the state already holds.
    val typedDelegate = remember { mutableStateOf(state.typedAddress ?: "") }
    var typed by typedDelegate
    val checkingDelegate = remember { mutableStateOf(false) }
    var checking by checkingDelegate
    val probe = doors.probeAddress ?: return

    StepColumn {
        lead?.let {
            Text(
                text = it,
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(20.dp))
        }
        OutlinedTextField(
            value = typed,
            onValueChange = { typed = it },
            enabled = !checking,
            singleLine = true,
            label = { Text("Server address") },
        )
        Spacer(Modifier.height(16.dp))
        WizardButton(
            text = if (checking) "Checking\u2026" else "Connect",
            primary = true,
            autoFocus = state.typedAddress.isNullOrBlank(),
            enabled = !checking && typed.isNotBlank(),
            // The probe answers with what the address is; TypedAddress reads the kind from it.
            onClick = TypedAddressAsk(scope, checkingDelegate, typedDelegate, doors, state, onAnswered, probe),
        )
        if (onPairInstead != null) {
            PairRung(onPairInstead)
        }
    }
}

/**
 * Holds the migrate-detour state across recompositions.
 */
@Composable
fun rememberMigrateDetourState(): MigrateDetourState = remember { MigrateDetourState() }

internal fun stepTitleFor(step: WizardStep, copy: WizardCopy, libraries: List<Library>?, loadFailed: Boolean): String =
    when (step) {
        WizardStep.Welcome, WizardStep.Done -> ""
        WizardStep.FindServer -> copy.serverStepTitle
        WizardStep.SignIn -> "Sign in"
        WizardStep.Libraries -> librariesTitle(libraries, loadFailed)
        WizardStep.AwayFromHome -> "Watch from anywhere"
    }

fun librariesTitle(libraries: List<Library>?, loadFailed: Boolean): String = when {
    // A failure is checked first, so it wins even when a list is present. Null reads as still
    // loading, and empty as connected with no libraries.
    loadFailed -> "Couldn't list your libraries"
    libraries == null -> "Checking your libraries"
    libraries.isEmpty() -> "Connected, and ready when your server is"
    else -> "Your libraries look great"
}

// Names the libraries that stay home-only when the away-from-home step is skipped, or null if none do.
fun awayFromHomeSkipNotice(libraries: List<Library>?): String? {
    // A null list counts as empty and yields no notice. Blank names are dropped, so a list whose
    // home-only names are all blank also gives null.
    val homeOnly = libraries.orEmpty()
        .filterNot { defaultReachable(it.collectionType) }
        .map { it.name.trim() }
        .filter { it.isNotBlank() }
    if (homeOnly.isEmpty()) return null
    return "Skipping keeps " + namedLibraryList(homeOnly) +
        " on your home network only. You can switch them on later in Settings."
}
