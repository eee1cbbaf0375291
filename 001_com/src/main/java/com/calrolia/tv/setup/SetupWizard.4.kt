package com.calrolia.tv.setup

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calrolia.tv.R
import com.calrolia.tv.designsystem.CalroliaColors
import com.calrolia.tv.source.BackendKind
import kotlin.coroutines.cancellation.CancellationException

// Probes the discovered servers once and reports a clear answer; otherwise shows the
// question with the caller's chooser.
@Composable
fun AutoDetectGate(
    doors: AutoDetectDoors?,
    state: AutoDetectState,
    onAnswered: (BackendKind) -> Unit,
    onPairInstead: (() -> Unit)? = null,
    /** One sentence shown above the gate's wait or question. */
    lead: String? = null,
    chooser: @Composable () -> Unit,
) {
    // No doors: only the lead, the caller's chooser and the pairing link show.
    if (doors == null) {
        // Without doors there is nothing to probe, so no effect is started.
        if (lead != null) StepColumn { Lede(lead) }
        chooser()
        if (onPairInstead != null) StepColumn {
            TextAction(
                text = stringResource(R.string.home_setup_pairing_instead),
                onClick = onPairInstead,
                modifier = Modifier.semantics { role = Role.Button },
            )
        }
        return
    }
    // Runs once per state: discovers servers, asks each for its kind, and reports a clear answer.
    androidx.compose.runtime.LaunchedEffect(Unit) {
        // The state outlives this effect, which restarts if the gate leaves and re-enters
        // composition; the flag keeps discovery from running twice unless a run was cancelled.
        if (state.ran) return@LaunchedEffect
        state.ran = true
        state.looking = true
        // A failed discovery counts as finding nothing, so the typed-address step or the chooser
        // follows instead of an error.
        val found = runCatching { doors.discover() }.getOrElse { state.rethrowCancel(it); emptyList() }
        state.found = found
        // Each server is asked separately; one that fails to identify is kept with a null answer
        // rather than stopping the rest.
        val probed = found.map { d ->
            ServerAutoDetect.Probed(d, runCatching { doors.identify(d.address) }.onFailure { state.rethrowCancel(it) }.getOrNull())
        }
        state.looking = false
        val v = ServerAutoDetect.verdict(probed)
        if (v is ServerAutoDetect.Verdict.Answered) {
            // Set before reporting so the gate keeps showing the waiting view, not the chooser,
            // once an answer is in.
            state.answered = true
            state.productName = v.by.productName
            onAnswered(v.kind)
        }
    }

    if (!state.looking && !state.answered) {
        // Nothing found, the door can probe a typed address, and no reason or chooser was
        // asked for: ask for the address instead.
        if (state.found?.isEmpty() == true
            && doors.probeAddress != null && state.askWhy == null && !state.chooserRequested
        ) {
            // Found stays null until discovery finishes, so this step only appears after a
            // completed search with no results.
            TypedAddressStep(doors, state, onAnswered, lead, onPairInstead)
        } else {
            Column {
                if (lead != null) StepColumn { Lede(lead) }
                val askWhy = state.askWhy
                if (askWhy != null) {
                    StepColumn {
                        androidx.compose.material3.Text(
                            text = askWhy,
                            color = CalroliaColors.onInk,
                            fontSize = 18.sp,
                        )
                    }
                    Spacer(Modifier.height(14.dp))
                }
                chooser()
                if (onPairInstead != null) StepColumn {
                    TextAction(
                        text = stringResource(R.string.home_setup_pairing_instead),
                        onClick = onPairInstead,
                        modifier = Modifier.semantics { role = Role.Button },
                    )
                }
            }
        }
    } else {
        // This view covers both the probe in progress and the time after a clear answer.
        StepColumn {
            if (lead != null) Lede(lead)
            androidx.compose.material3.Text(
                text = stringResource(R.string.home_setup_found_looking),
                color = CalroliaColors.onInk,
                fontSize = 18.sp,
                modifier = Modifier.testTag("discovery-looking"),
            )
            if (onPairInstead != null) TextAction(
                text = stringResource(R.string.home_setup_pairing_instead),
                onClick = onPairInstead,
                modifier = Modifier.semantics { role = Role.Button },
            )
        }
    }
}

// A cancelled run is not a result: clear its marks so the next composition searches again.
private fun AutoDetectState.rethrowCancel(e: Throwable) {
    if (e is CancellationException) {
        ran = false
        looking = false
        found = null
        throw e
    }
}
