/*
 * Binds the step's coroutine scope, busy and address state, detection doors and state, answer
 * callback and probe into a no-argument function, so a caller can start the typed-address ask
 * without holding those values.
 */
package com.calrolia.tv.setup

import androidx.compose.runtime.MutableState
import com.calrolia.tv.source.BackendKind
import kotlinx.coroutines.CoroutineScope

/** A no-argument handle on the typed-address step's ask, with everything it needs bound. */
internal class TypedAddressStepAsk(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val address: MutableState<String>,
    private val doors: AutoDetectDoors,
    private val state: AutoDetectState,
    private val onAnswered: (BackendKind) -> Unit,
    private val probe: suspend (String) -> ServerProbe,
) : () -> Unit {

  /**
   * Each call passes the same bound state holders to typedAddressAsk, and the class keeps nothing
   * else between calls.
   */
  override fun invoke() =
      typedAddressAsk(scope, busy, address, doors, state, onAnswered, probe)
}
