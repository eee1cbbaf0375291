/*
 * Forwards picks from the find-server controls to findServerConnect or findServerStepUseAccount,
 * passing along the shared busy, error and secret state unchanged. The three connect helpers
 * differ only in where the address comes from: the NAS branch's address, the typed manual text, or
 * a discovered server's address.
 */
package com.calrolia.tv.setup

import androidx.compose.runtime.MutableState
import com.calrolia.tv.source.DiscoveredServer
import com.calrolia.tv.source.SetupFlow
import kotlinx.coroutines.CoroutineScope

// Callbacks wired into FindServerStep's controls.

// Picking the NAS branch's address stops the NAS setup and connects to that address.
internal fun connectToNasAddress(
    nas: NasSetupState,
    address: String,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    flow: SetupFlow,
    signInFirst: Boolean,
    secret: MutableState<String>,
    onSelected: () -> Unit,
) {
    // Cleared before the connect call, and nothing here sets it back.
    nas.active = false
    findServerConnect(scope, busy, error, flow, signInFirst, secret, onSelected, address)
}

/**
 * Unlike the connect helpers, this passes the whole server rather than its address, and it passes
 * no signInFirst flag or secret.
 */
internal fun useAccountFor(
    server: DiscoveredServer,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    flow: SetupFlow,
    onSelected: () -> Unit,
) {
    findServerStepUseAccount(scope, busy, error, flow, onSelected, server)
}

/**
 * Both setters store the value as given, with no trimming or checks.
 */
private fun setManualAddress(manual: MutableState<String>, value: String) {
    manual.value = value
}

private fun setSecret(secret: MutableState<String>, value: String) {
    secret.value = value
}

// Connects to whatever address was typed into the manual entry field.
internal fun connectToManualAddress(
    manual: MutableState<String>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    flow: SetupFlow,
    signInFirst: Boolean,
    secret: MutableState<String>,
    onSelected: () -> Unit,
) {
    // Reads manual.value when called, so an empty field is passed on as an empty address.
    findServerConnect(scope, busy, error, flow, signInFirst, secret, onSelected, manual.value)
}

internal fun connectToServer(
    server: DiscoveredServer,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    flow: SetupFlow,
    signInFirst: Boolean,
    secret: MutableState<String>,
    onSelected: () -> Unit,
) {
    findServerConnect(scope, busy, error, flow, signInFirst, secret, onSelected, server.address)
}
