/*
 * A (BackendKind) -> Unit callback: the kind comes with each call, the backend and step states at
 * construction, then onBackendChosen runs.
 */
package com.calrolia.tv.setup

import androidx.compose.runtime.MutableState
import com.calrolia.tv.source.BackendKind

private class BackendChosenAction4(
    private val backend: BackendChoiceState,
    private val stepState: MutableState<WizardStep>,
) : (BackendKind) -> Unit {
    override fun invoke(backendKind: BackendKind) = onBackendChosen(backend, stepState, backendKind)
}
