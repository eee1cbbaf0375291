/*
 * Packs the step list, finish callback and current-step state into a no-argument callback that
 * runs advance.
 */
package com.calrolia.tv.setup

import androidx.compose.runtime.MutableState

private class AdvanceAction(
    private val steps: List<WizardStep>,
    private val onFinished: () -> Unit,
    private val stepState: MutableState<WizardStep>,
) : () -> Unit {
    override fun invoke() = advance(steps, onFinished, stepState)
}
