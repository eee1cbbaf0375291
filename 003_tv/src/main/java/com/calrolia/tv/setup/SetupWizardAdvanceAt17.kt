package com.calrolia.tv.setup

import androidx.compose.runtime.MutableState

/**
 * The wizard's "advance" action as a function value; forwards to [advance] with the captured state.
 */
class SetupWizardAdvanceAt17(
    private val steps: List<WizardStep>,
    private val onFinished: () -> Unit,
    private val step: MutableState<WizardStep>,
) : () -> Unit {
    override fun invoke() {
        // Passing the MutableState itself lets advance read and change the live step.
        advance(steps, onFinished, step)
    }
}
