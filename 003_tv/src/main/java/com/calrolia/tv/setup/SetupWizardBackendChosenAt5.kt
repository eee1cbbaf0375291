package com.calrolia.tv.setup

import androidx.compose.runtime.MutableState
import com.calrolia.tv.source.BackendKind

/**
 * The backend choice callback as a function value; forwards to [onBackendChosen].
 */
class SetupWizardBackendChosenAt5(
    private val backend: BackendChoiceState,
    private val step: MutableState<WizardStep>,
) : (BackendKind) -> Unit {
    override fun invoke(choice: BackendKind) {
        // The chosen kind arrives per call; backend and step stay fixed for this instance's
        // lifetime.
        onBackendChosen(backend, step, choice)
    }
}
