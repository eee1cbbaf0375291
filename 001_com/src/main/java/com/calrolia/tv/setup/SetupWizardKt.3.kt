package com.calrolia.tv.setup

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.calrolia.tv.members.ProfileFlow
import com.calrolia.tv.members.ProfileStage
import com.calrolia.tv.source.BackendKind
import com.calrolia.tv.source.DiscoveredServer
import com.calrolia.tv.source.SetupFlow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Back inside setup. Open detours back up through their own screens first;
 * otherwise the wizard returns to the previous step, and from the first step
 * hands off to onLeaveSetup when there is one.
 */
internal fun goBack(
    onFinished: () -> Unit,
    joinJob: Array<Job?>,
    nas: NasSetupState,
    newServer: NewServerState,
    migrate: MigrateDetourState,
    backendChoice: (@Composable ((BackendKind) -> Unit, () -> Unit) -> Unit)?,
    backend: BackendChoiceState,
    auto: AutoDetectState,
    steps: List<WizardStep>,
    onLeaveSetup: (() -> Unit)?,
    picker: MutableState<ProfileFlow?>,
    step: MutableState<WizardStep>,
    checking: MutableState<Boolean>,
    verdict: MutableState<JoinVerdict?>
) {
    // Past the final step the wizard shows the profile picker; Back cancels the
    // open PIN or add screen, and from the list itself finishes setup.
    val pick = picker.value
    if (step.value == WizardStep.Done && pick != null) {
        when (pick.stage) {
            ProfileStage.SECRET -> pick.cancelSecret()
            ProfileStage.ADD -> pick.cancelAdd()
            ProfileStage.LIST -> onFinished()
        }
        return
    }
    // Any running join check is cancelled on every Back, and handling goes on to the steps below,
    // so that check never finishes onto a screen the user has left.
    if (checking.value) {
        joinJob[0]?.cancel()
        checking.value = false
    }
    // NAS setup is a detour of its own: it backs up through its own screens,
    // and is closed once it has none left.
    if (nas.active) {
        if (!nas.back()) nas.active = false
        return
    }
    // Leaving the new-server detour from its first screen returns to Welcome.
    if (newServer.active) {
        if (!newServer.back()) {
            newServer.active = false
            goTo(step, WizardStep.Welcome)
        }
        return
    }
    if (migrate.active) {
        if (!migrate.back()) migrate.active = false
        return
    }
    // On the second step, with a backend chosen but no answered address, Back
    // clears the choice instead of leaving the step.
    if (backendChoice != null && backend.chosen != null && !auto.answered && steps.indexOf(step.value) == 1) {
        backend.chosen = null
        return
    }
    // A step missing from steps gives -1 here, which skips the previous-step branch and goes
    // straight to onLeaveSetup.
    val i = steps.indexOf(step.value)
    if (i > 0) {
        val previous = steps[i - 1]
        // Returning to sign-in drops the join verdict and the profile picker.
        if (previous == WizardStep.SignIn) {
            verdict.value = null; picker.value = null
        }
        goTo(step, previous)
        return
    }
    // With no onLeaveSetup, Back on the first step does nothing.
    onLeaveSetup?.invoke()
}

private fun addressOf(address: MutableState<String>): String = address.value

private fun setAddress(address: MutableState<String>, text: String) { address.value = text }

private fun isAddressBusy(busy: MutableState<Boolean>): Boolean = busy.value

private fun setAddressBusy(busy: MutableState<Boolean>, value: Boolean) { busy.value = value }

/** Probes the typed address and records what answered on it. */
internal fun typedAddressAsk(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    address: MutableState<String>,
    doors: AutoDetectDoors,
    state: AutoDetectState,
    onAnswered: (BackendKind) -> Unit,
    probe: suspend (String) -> ServerProbe
) {
    // Ignores the press while a probe is running, so probes never overlap, and ignores blank
    // input.
    if (isAddressBusy(busy) || address.value.isBlank()) return
    busy.value = true
    scope.launch {
        // The probe gets the normalized URL, but the trimmed text as typed is what gets stored on
        // the state.
        val url = normalizeUrl(address.value)
        // A probe that throws is passed to the verdict as null, the same as getting no result at
        // all.
        val probed = runCatching { probe(url) }.getOrNull()
        when (val verdict = TypedAddress.verdict(probed, doors.registeredKinds)) {
            is TypedAddress.Verdict.Answered -> {
                state.typedAddress = address.value.trim()
                state.productName = verdict.productName
                state.answered = true
                onAnswered(verdict.kind)
            }
            // Keep the address and the reason to ask, and let the user try again.
            is TypedAddress.Verdict.Ask -> {
                state.typedAddress = address.value.trim()
                state.askWhy = verdict.why
                // Only the Ask branch clears busy, so the user can edit the address and probe
                // again.
                busy.value = false
            }
        }
    }
}

private fun serversOf(servers: MutableState<List<DiscoveredServer>>): List<DiscoveredServer> = servers.value

private fun setServers(servers: MutableState<List<DiscoveredServer>>, list: List<DiscoveredServer>) { servers.value = list }

private fun manualOf(manual: MutableState<String>): String = manual.value

private fun setManual(manual: MutableState<String>, text: String) { manual.value = text }

private fun secretOf(secret: MutableState<String>): String = secret.value

private fun setSecret(secret: MutableState<String>, text: String) { secret.value = text }

internal fun isFindBusy(busy: MutableState<Boolean>): Boolean = busy.value

internal fun setFindBusy(busy: MutableState<Boolean>, value: Boolean) { busy.value = value }

private fun errorOf(error: MutableState<String?>): String? = error.value

internal fun setError(error: MutableState<String?>, text: String?) { error.value = text }

private fun accountOf(account: MutableState<List<DiscoveredServer>>): List<DiscoveredServer> = account.value

private fun setAccount(account: MutableState<List<DiscoveredServer>>, list: List<DiscoveredServer>) { account.value = list }

private fun discoverAttemptOf(discoverAttempt: MutableState<Int>): Int = discoverAttempt.value

private fun setDiscoverAttempt(discoverAttempt: MutableState<Int>, attempt: Int) { discoverAttempt.value = attempt }

/** Selects the server at [address], signing in with the entered secret when
 *  [signInFirst] is set; a failure is shown in [error]. */
internal fun findServerConnect(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    flow: SetupFlow,
    signInFirst: Boolean,
    secret: MutableState<String>,
    onSelected: () -> Unit,
    address: String
) {
    // Same guard as for the typed address: no second connect while one is running, and none for a
    // blank address.
    if (isFindBusy(busy) || address.isBlank()) return
    busy.value = true
    // Clears the last failure so an old message is not shown during the new attempt.
    error.value = null
    scope.launch {
        runCatching {
            flow.selectServer(normalizeUrl(address))
            // Sign-in runs only after selectServer succeeds, so a failed selection never reaches
            // sign-in.
            if (signInFirst) flow.signInWithPassword("", secret.value)
        }.onSuccess {
            onSelected()
        }.onFailure { failure ->
            busy.value = false
            // When signInFirst is set, every failure goes through signInErrorMessage, including a
            // failure from selectServer.
            error.value = if (signInFirst) {
                flow.signInErrorMessage(failure)
            } else {
                "Nothing answered on that address. Check the address, and check that your server is running and on this network."
            }
        }
    }
}
