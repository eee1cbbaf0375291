/*
 * Decides which screen of automatic server detection to show and, when detection finds nothing,
 * lets the user type an address by hand. AutoDetectGate reads the shared AutoDetectState and shows
 * one of four steps: the list chooser, a searching line, a detail message with the chooser, or
 * TypedAddressStep. TypedAddressStep sends the trimmed address to state.probeManual in a coroutine
 * and hands any returned BackendKind to onAnswered.
 */
package com.calrolia.tv.setup

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
private fun AutoDetectGate(
    doors: AutoDetectDoors,
    state: AutoDetectState,
    onAnswered: (BackendKind) -> Unit,
    onPairInstead: (() -> Unit)? = null,
    lead: String? = null,
    chooser: @Composable () -> Unit,
) {
    // chooserRequested is checked before searching and detail, so once set the chooser wins over
    // every other state.
    if (state.chooserRequested) {
        WizardStep(
            lead = lead?.let { { StepBody(it) } },
            footer = onPairInstead?.let { { PairRung(it) } },
            content = chooser,
        )
        return
    }
    when {
        state.searching -> WizardStep {
            if (lead != null) StepBody(lead)
            SearchingLine("Looking on your network... this usually takes a second.")
            if (onPairInstead != null) PairRung(onPairInstead)
        }

        // A non-null detail shows that text above the chooser instead of the typed-address step.
        state.detail != null -> WizardStep(
            lead = lead?.let { { StepBody(it) } },
            body = state.detail?.let { { StepBody(it) } },
            footer = onPairInstead?.let { { PairRung(it) } },
            content = chooser,
        )

        else -> TypedAddressStep(doors, state, onAnswered, lead, onPairInstead)
    }
}

@Composable
private fun TypedAddressStep(
    doors: AutoDetectDoors,
    state: AutoDetectState,
    onAnswered: (BackendKind) -> Unit,
    lead: String? = null,
    onPairInstead: (() -> Unit)? = null,
) {
    // The typed text and the in-flight flag live in remember, so they survive recomposition but
    // belong to this step only.
    val address = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    // Without a probeManual function, nothing is drawn.
    val probe = state.probeManual ?: return
    val scope = rememberCoroutineScope()

    // Asks the typed address what it is; a server that answers is handed on as the chosen backend.
    fun submit() {
        // Both the text field's submit action and the Connect button call submit, so busy stops a
        // second probe while one is still running; blank input is ignored.
        if (!busy.value) {
            val target = address.value.trim()
            if (target.isNotEmpty()) {
                busy.value = true
                scope.launch {
                    try {
                        // A null probe result leaves the user on this step, and finally clears
                        // busy even if the probe throws.
                        probe(target)?.let { onAnswered(it) }
                    } finally {
                        busy.value = false
                    }
                }
            }
        }
    }

    WizardStep {
        if (lead != null) StepBody(lead)
        StepBody("Calrolia has not found it yet")
        StepBody(
            "Three things this usually is. Your server may be off or asleep - a box that has just woken up takes a moment to answer. This device may be on a different network from your box - a guest network, or a separate band your router keeps apart. Or something on your network is quietly dropping the message Calrolia uses to find things."
        )
        Spacer(Modifier.height(12.dp))
        StepBody(
            "Any of those is fixed by naming the address yourself. Your box's address, then a colon, then the number. The box's own settings page, or your router's list of devices, will show it."
        )
        Spacer(Modifier.height(16.dp))
        WizardTextField(
            value = address.value,
            onValueChange = { address.value = it },
            onSubmit = ::submit,
            placeholder = "192.168.1.20:8096",
            autoFocus = true,
        )
        Spacer(Modifier.height(12.dp))
        WizardButton(
            text = if (busy.value) "Asking that address what it is..." else "Connect",
            primary = true,
            onClick = ::submit,
        )
        Spacer(Modifier.height(14.dp))
        WizardButton(
            text = "Pick your server software from a list instead",
            primary = false,
            onClick = { state.chooserRequested = true },
        )
        if (onPairInstead != null) {
            PairRung(onPairInstead = onPairInstead)
        }
    }
}
