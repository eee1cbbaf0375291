package com.calrolia.tv.setup

import androidx.compose.runtime.MutableState

/**
 * The wizard's "advance" action as a function value; forwards to [advance] with the captured state.
 */
class SetupWizardAdvanceFromStep4(
    private val steps: List<WizardStep>,
    private val onFinished: () -> Unit,
    private val step: MutableState<WizardStep>,
) : () -> Unit {
    override fun invoke() {
        // The step holder is shared, so advance sees whichever step is current when invoked.
        advance(steps, onFinished, step)
    }
}
