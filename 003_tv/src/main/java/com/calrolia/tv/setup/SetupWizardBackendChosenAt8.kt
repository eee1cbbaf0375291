package com.calrolia.tv.setup

import androidx.compose.runtime.MutableState
import com.calrolia.tv.source.BackendKind

/**
 * The backend choice callback as a function value; forwards to [onBackendChosen].
 */
class SetupWizardBackendChosenAt8(
    private val backend: BackendChoiceState,
    private val step: MutableState<WizardStep>,
) : (BackendKind) -> Unit {
    override fun invoke(choice: BackendKind) {
        // Only the choice changes per call; the captured backend state and step holder are reused.
        onBackendChosen(backend, step, choice)
    }
}
