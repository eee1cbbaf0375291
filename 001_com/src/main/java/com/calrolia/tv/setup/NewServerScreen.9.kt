package com.calrolia.tv.setup

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Checks the account and server names, then runs the cold-boot bring-up and moves the
// wizard to the step its answer calls for.
internal fun runColdBoot(
    state: NewServerState,
    scope: CoroutineScope,
    adminPassword: MutableState<String>,
    passwordProblem: MutableState<String?>,
    bringUp: NewServerBringUp,
) {
    // A password refusal takes precedence over a blank account name, so only one complaint shows
    // at a time.
    passwordProblem.value = NewServerCopy.passwordRefusal(adminPassword.value)
        ?: if (state.adminName.isBlank()) "Calrolia needs a name for the account that runs the server." else null
    if (passwordProblem.value != null) return
    if (state.serverName.isBlank()) {
        passwordProblem.value = "Give the server a name - it is what everybody in the house will see."
        return
    }
    state.step = NewServerStep.Working
    scope.launch {
        when (
            val answer = bringUp.bringUp(
                normalizeAddress(state.address),
                state.serverName.trim(),
                state.adminName.trim(),
                adminPassword.value,
            )
        ) {
            is BringUpAnswer.Ready -> {
                state.token = answer.token
                state.tally = answer.tally
                state.plan = ConfirmPlan.from(answer.proposal, answer.tally)
                state.step = NewServerStep.Confirm
            }
            is BringUpAnswer.NoTally -> {
                state.token = answer.token
                // An empty plan still lets the confirm step go on to create with the token, while
                // the problem explains why no tally came back.
                state.plan = ConfirmPlan(emptyList())
                state.problem = answer.why
                state.step = NewServerStep.Confirm
            }
            is BringUpAnswer.AlreadySetUp -> {
                state.probe = answer.probe
                state.step = NewServerStep.AlreadySetUp
            }
            is BringUpAnswer.Failed -> {
                state.problem = answer.why
                state.step = NewServerStep.Failed
            }
        }
    }
}

// Creates the approved libraries, then tries to sign in with the new account. A failed
// sign-in still moves on to the claim step, with a note on how to sign in later.
internal fun create(
    state: NewServerState,
    scope: CoroutineScope,
    bringUp: NewServerBringUp,
    signIn: suspend (String, String, String) -> Boolean,
    adminPassword: MutableState<String>,
) {
    // Without a token and plan from bring-up this does nothing and the step stays where it was.
    val token = state.token ?: return
    val plan = state.plan ?: return
    state.step = NewServerStep.Creating
    scope.launch {
        val approved = plan.approved()
        state.report = bringUp.createApproved(normalizeAddress(state.address), token, approved)
        // A sign-in that throws counts as false, so the wizard still reaches the claim step with
        // the note instead of stopping.
        val signedIn = runCatching {
            signIn(normalizeAddress(state.address), state.adminName.trim(), adminPassword.value)
        }.getOrDefault(false)
        if (!signedIn) {
            state.problem = "Your server is set up and your libraries were made. Calrolia could not sign in to it just now - open it from the start screen and sign in with the name and password you just chose."
        }
        // The password is cleared only after the sign-in attempt has read it, and it is cleared
        // whether or not sign-in worked.
        adminPassword.value = ""
        state.step = NewServerStep.Claim
    }
}

// Picking a host moves on to the folders, except a Windows PC when this device cannot host.
internal fun pickHost(state: NewServerState, canHostHere: Boolean, host: ServerHost) {
    state.host = host
    // A Windows PC that cannot be hosted here is still recorded, but the wizard stays on this
    // step.
    if (host != ServerHost.WINDOWS_PC || canHostHere) {
        state.step = NewServerStep.Folders
    }
}

// Typing a new password clears the last complaint about it.
private fun typeAdminPassword(
    adminPassword: MutableState<String>,
    passwordProblem: MutableState<String?>,
    typed: String,
) {
    adminPassword.value = typed
    passwordProblem.value = null
}
