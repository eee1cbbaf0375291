package com.calrolia.tv.setup

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** The cold-boot action, bound to the screen's state. */
fun coldBootAction(
    state: NewServerState,
    scope: CoroutineScope,
    adminPassword: MutableState<String>,
    passwordProblem: MutableState<String?>,
    bringUp: NewServerBringUp,
): () -> Unit =
    { runColdBoot(state, scope, adminPassword, passwordProblem, bringUp) }
