package com.calrolia.tv.setup

import androidx.compose.runtime.MutableState
import com.calrolia.tv.source.BackendKind

/**
 * The backend choice callback as a function value; forwards to [onBackendChosen].
 */
class SetupWizardBackendChosenAt9(
    private val backend: BackendChoiceState,
    private val step: MutableState<WizardStep>,
) : (BackendKind) -> Unit {
    override fun invoke(choice: BackendKind) {
        // Each invocation forwards a new choice against the same backend state and step holder.
        onBackendChosen(backend, step, choice)
    }
}
