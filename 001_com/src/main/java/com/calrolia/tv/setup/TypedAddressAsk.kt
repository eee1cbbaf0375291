package com.calrolia.tv.setup

import androidx.compose.runtime.MutableState

import com.calrolia.tv.source.BackendKind

import kotlinx.coroutines.CoroutineScope

/**
 * "Use this address" as one named callback; it hands the typed address step's state
 * to TypedAddressStep's `ask`.
 */
internal class TypedAddressAsk(
    private val scope: CoroutineScope,
    private val busyDelegate: MutableState<Boolean>,
    private val addressDelegate: MutableState<String>,
    private val doors: AutoDetectDoors,
    private val state: AutoDetectState,
    private val onAnswered: (BackendKind) -> Unit,
    private val probe: suspend (String) -> ServerProbe,
) : () -> Unit {
    override fun invoke() {
        // The busy and address holders are passed, not read here, so ask sees the address as typed
        // when the button is pressed.
        typedAddressAsk(scope, busyDelegate, addressDelegate, doors, state, onAnswered, probe)
    }
}
