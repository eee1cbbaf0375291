/*
 * Holds the nine values the back step needs, so that they can be handed around as one no-argument
 * callback whose every call passes these same references to back.
 */
package com.calrolia.tv.setup

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.calrolia.tv.source.BackendKind

/**
 * The wizard's "back" action as a function value; forwards to [back] with the captured state.
 */
class SetupWizardBackAt6(
    private val nas: NasSetupState,
    private val newServer: NewServerState,
    private val migrate: MigrateDetourState,
    private val backendChoice: @Composable ((BackendKind) -> Unit, () -> Unit) -> Unit,
    private val backend: BackendChoiceState,
    private val auto: AutoDetectState,
    private val steps: List<WizardStep>,
    private val onLeaveSetup: () -> Unit,
    private val step: MutableState<WizardStep>,
) : () -> Unit {
    override fun invoke() {
        // backendChoice is a composable lambda, so it is only passed along here; invoke is not
        // composable and cannot call it itself.
        back(nas, newServer, migrate, backendChoice, backend, auto, steps, onLeaveSetup, step)
    }
}
