package com.calrolia.tv.setup

import androidx.compose.runtime.MutableState
import com.calrolia.tv.source.BackendKind
import kotlinx.coroutines.CoroutineScope

/**
 * The typed-address "ask" action as a function value; forwards to [ask] with the captured state.
 */
class TypedAddressAskAction(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val address: MutableState<String>,
    private val doors: AutoDetectDoors,
    private val state: AutoDetectState,
    private val onAnswered: (BackendKind) -> Unit,
    private val probe: suspend (String) -> ServerProbe,
) : () -> Unit {
    override fun invoke() {
        // invoke is not a suspend function, so ask can reach probe only through a coroutine, such
        // as one launched on scope.
        typedAddressAsk(scope, busy, address, doors, state, onAnswered, probe)
    }
}
