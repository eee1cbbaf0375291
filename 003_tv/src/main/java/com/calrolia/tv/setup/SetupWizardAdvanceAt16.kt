package com.calrolia.tv.setup

import androidx.compose.runtime.MutableState

/**
 * The wizard's "advance" action as a function value; forwards to [advance] with the captured state.
 */
class SetupWizardAdvanceAt16(
    private val steps: List<WizardStep>,
    private val onFinished: () -> Unit,
    private val step: MutableState<WizardStep>,
) : () -> Unit {
    override fun invoke() {
        // Step is passed as the holder, not its value, so advance reads the latest step.
        advance(steps, onFinished, step)
    }
}
