/*
 * Bundles everything goBack needs into one no-argument callback: the wizard's sub-flow states, the
 * step list, an optional leave-setup callback and the shared Compose states for step, profile
 * picker, checking flag and join verdict. Each call passes all fourteen fields to goBack in
 * declaration order.
 */
package com.calrolia.tv.setup

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.calrolia.tv.members.ProfileFlow
import com.calrolia.tv.source.BackendKind
import kotlinx.coroutines.Job

internal class BackAction2(
    private val onFinished: () -> Unit,
    private val joinJob: Array<Job?>,
    private val nas: NasSetupState,
    private val newServer: NewServerState,
    private val migrate: MigrateDetourState,
    private val backendChoice: @Composable (onChosen: (BackendKind) -> Unit, onBack: () -> Unit) -> Unit,
    private val backend: BackendChoiceState,
    private val auto: AutoDetectState,
    private val steps: List<WizardStep>,
    private val onLeaveSetup: (() -> Unit)?,
    private val pickerState: MutableState<ProfileFlow?>,
    private val stepState: MutableState<WizardStep>,
    private val checkingState: MutableState<Boolean>,
    private val verdictState: MutableState<JoinVerdict?>,
) : () -> Unit {
    override fun invoke() = goBack(onFinished, joinJob, nas, newServer, migrate, backendChoice, backend, auto, steps, onLeaveSetup, pickerState, stepState, checkingState, verdictState)
}
