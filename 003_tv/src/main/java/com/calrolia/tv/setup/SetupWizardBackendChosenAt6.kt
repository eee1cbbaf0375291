package com.calrolia.tv.setup

import androidx.compose.runtime.MutableState
import com.calrolia.tv.source.BackendKind

/**
 * The backend choice callback as a function value; forwards to [onBackendChosen].
 */
class SetupWizardBackendChosenAt6(
    private val backend: BackendChoiceState,
    private val step: MutableState<WizardStep>,
) : (BackendKind) -> Unit {
    override fun invoke(choice: BackendKind) {
        // Backend and step are fixed at construction; only the choice varies between calls.
        onBackendChosen(backend, step, choice)
    }
}
