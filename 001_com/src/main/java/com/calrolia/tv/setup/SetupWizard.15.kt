package com.calrolia.tv.setup

import androidx.compose.runtime.MutableState
import com.calrolia.tv.members.ProfileFlow
import com.calrolia.tv.source.BackendKind
import com.calrolia.tv.source.SetupFlow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal fun goTo(
    step: MutableState<WizardStep>,
    next: WizardStep,
) {
    step.value = next
}

internal fun onNewServerDone(
    newServer: NewServerState,
    onFinished: () -> Unit,
) {
    // Cleared before onFinished so the callback already sees the new-server state as inactive.
    newServer.active = false
    onFinished()
}

/**
 * Records the chosen backend and moves to the step that follows the backend choice in that
 * backend's walk, or to [WizardStep.FindServer] if the walk has no such step.
 */
internal fun onBackendChosen(
    backend: BackendChoiceState,
    step: MutableState<WizardStep>,
    kind: BackendKind,
) {
    backend.chosen = kind
    // Index 1 is the step after the backend choice itself; a walk with fewer than two steps falls
    // back to FindServer.
    goTo(step, wizardStepsFor(kind).getOrNull(1) ?: WizardStep.FindServer)
}

/** Moves through [steps] one at a time — finishing the last one is what closes the whole wizard. */
private fun advanceThrough(
    onFinished: () -> Unit,
    step: MutableState<WizardStep>,
    steps: List<WizardStep>,
) {
    val at = steps.indexOf(step.value)
    // A current step that isn't in steps closes the wizard rather than jumping to steps[0].
    if (at < 0 || at == steps.lastIndex) {
        onFinished()
    } else {
        goTo(step, steps[at + 1])
    }
}

/** Plain next-step movement — finishing the last step is what closes the whole wizard. */
internal fun advance(
    steps: List<WizardStep>,
    onFinished: () -> Unit,
    step: MutableState<WizardStep>,
) {
    advanceThrough(onFinished, step, steps)
}

/**
 * Once signed in, lets [FirstOwnerRule] decide which steps the wizard still walks; backends the
 * rule doesn't apply to simply advance to the next step.
 */
internal fun signedIn(
    flow: SetupFlow,
    joinJob: Array<Job?>,
    whoIsWatching: WhoIsWatchingDoors?,
    scope: CoroutineScope,
    steps: List<WizardStep>,
    onFinished: () -> Unit,
    step: MutableState<WizardStep>,
    checking: MutableState<Boolean>,
    auto: AutoDetectState,
    setupMemory: SetupMemory?,
    migrate: MigrateDetourState,
    signedInAsState: MutableState<String?>,
    picker: MutableState<ProfileFlow?>,
    verdict: MutableState<JoinVerdict?>,
) {
    if (!FirstOwnerRule.appliesTo(flow.backendKind)) {
        advance(steps, onFinished, step)
        return
    }

    // One check can be in flight at a time; an earlier one is cancelled.
    joinJob[0]?.cancel()
    checking.value = true
    // Made once, outside the job, so the join facts and the offered picker use the same household
    // flow; null without doors.
    val household = whoIsWatching?.newFlow()
    joinJob[0] =
        scope.launch {
            val facts = gatherJoinFacts(flow, auto.productName, setupMemory, household)
            val decided = FirstOwnerRule.decide(facts)
            if (!decided.askMigration) migrate.answered = true

            // Stays null when there's no household backend to ask or the lookup fails.
            signedInAsState.value = runCatching { whoIsWatching?.signedInAs?.invoke() }.getOrNull()
            picker.value = household.takeIf { decided.offerPicker }
            verdict.value = decided
            checking.value = false
            // This walk is the rule's trimmed list, so if the current step was dropped from it,
            // the wizard closes instead of moving on.
            advanceThrough(onFinished, step, FirstOwnerRule.walk(wizardStepsFor(flow.backendKind), decided))
        }
}

/** Remembers in [setupMemory] that the migration offer was answered; does nothing without one. */
internal fun rememberMigrationAnswered(
    setupMemory: SetupMemory?,
    scope: CoroutineScope,
) {
    if (setupMemory == null) return
    scope.launch {
        // A failed write is swallowed, so the answer just goes unremembered.
        runCatching { setupMemory.rememberMigrationOfferAnswered() }
    }
}
