package com.calrolia.tv.setup

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** The create action, bound to the screen's state. */
fun createAction(
    state: NewServerState,
    scope: CoroutineScope,
    bringUp: NewServerBringUp,
    signIn: suspend (serverUrl: String, username: String, password: String) -> Boolean,
    adminPassword: MutableState<String>,
): () -> Unit =
    { create(state, scope, bringUp, signIn, adminPassword) }
