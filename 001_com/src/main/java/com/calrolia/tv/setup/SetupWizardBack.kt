/*
 * Bundles the wizard's back-navigation inputs into one object that can be passed wherever a plain
 * no-argument callback is expected. The constructor captures them once, and each call forwards all
 * of them to goBack. The job array and the MutableState holders are shared references, so goBack
 * works on their values at call time rather than on copies taken at construction.
 */
package com.calrolia.tv.setup

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.calrolia.tv.members.ProfileFlow
import com.calrolia.tv.source.BackendKind

import kotlinx.coroutines.Job

/**
 * The wizard's back action as one named callback; it hands everything the back chain
 * reads to SetupWizard's `back`.
 */
internal class SetupWizardBack(
    private val onFinished: () -> Unit,
    private val joinJob: Array<Job?>,
    private val nas: NasSetupState,
    private val newServer: NewServerState,
    private val migrate: MigrateDetourState,
    private val backendChoice: (@Composable ((BackendKind) -> Unit, () -> Unit) -> Unit)?,
    private val backend: BackendChoiceState,
    private val auto: AutoDetectState,
    private val steps: List<WizardStep>,
    private val onLeaveSetup: (() -> Unit)?,
    private val pickerDelegate: MutableState<ProfileFlow?>,
    private val stepDelegate: MutableState<WizardStep>,
    private val checkingDelegate: MutableState<Boolean>,
    private val verdictDelegate: MutableState<JoinVerdict?>,
) : () -> Unit {
    override fun invoke() {
        // Arguments are passed by position, so this order must follow goBack's parameter list.
        goBack(
            onFinished,
            joinJob,
            nas,
            newServer,
            migrate,
            backendChoice,
            backend,
            auto,
            steps,
            onLeaveSetup,
            pickerDelegate,
            stepDelegate,
            checkingDelegate,
            verdictDelegate,
        )
    }
}
