package com.calrolia.tv.setup

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.calrolia.tv.source.DiscoveredServer
import com.calrolia.tv.source.SetupFlow

// Find-server step: its state, the discovery effect, the account-sign-in effect, and the branch
// that shows either the NAS setup or the account step.
@Composable
internal fun FindServerStep(
    flow: SetupFlow,
    copy: WizardCopy,
    signInFirst: Boolean = false,
    directEntry: Boolean = false,
    onSelected: () -> Unit,
    /** Alternative to signing in, or null when it isn't offered. */
    onPairInstead: (() -> Unit)? = null,
    /** Product name shown on this step, or null. */
    productName: String? = null,
    /** Rescue panel supplied by the caller, or null. */
    rescue: (@Composable (onReset: () -> Unit) -> Unit)? = null,
    /** NAS setup UI supplied by the caller, or null. */
    nasBranch: (@Composable (
        nas: NasSetupState,
        exportPath: String,
        onClaimed: () -> Unit,
        onExit: () -> Unit,
    ) -> Unit)? = null,
    nas: NasSetupState,
    // Preview hooks: canned data instead of a live discovery.
    seed: List<DiscoveredServer>? = null,               // non-null → skip initial load, use this list
    discover: (suspend () -> List<DiscoveredServer>)? = null, // null → use SetupFlow.discover
    // Prefill for the manual-entry field; null → empty.
    seedAddress: String? = null,
) {
    // Work launched here is cancelled when this step leaves composition.
    val scope = rememberCoroutineScope()
    val servers = remember { mutableStateOf(seed) }
    val address = remember { mutableStateOf(seedAddress ?: "") }
    val password = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val accountServers = remember { mutableStateOf<List<DiscoveredServer>?>(null) }

    // Sign-in lane: servers come from the account instead of local discovery.
    val accountLane = signInFirst && !directEntry

    // Bumped to re-run discovery.
    val discoverAttempt = remember { mutableStateOf(0) }
    // Reading the value here keys the discovery effect to it, so bumping the counter cancels any
    // running discovery and starts a fresh one.
    val attempt = discoverAttempt.value

    LaunchedEffect(attempt) {
        // The initial load is skipped when a seed was injected; a retry
        // (attempt > 0) always re-runs.
        if (discoverAttempt.value == 0 && seed != null) return@LaunchedEffect
        // Clear results and state from an earlier attempt before this run fills them in again.
        servers.value = null
        error.value = null
        busy.value = false
        val window: suspend () -> List<DiscoveredServer> = discover ?: { flow.discoverServers() }
        // The account lane gets its servers from the account effect below, not from discovery.
        if (accountLane) {
            servers.value = emptyList()
            return@LaunchedEffect
        }
        // A discovery failure is treated as finding no servers, so no error is shown for it.
        servers.value = runCatching { window() }.getOrDefault(emptyList())
    }

    // Sign-in lane: load the account's servers; a single one is used directly,
    // otherwise the list is shown.
    LaunchedEffect(accountLane) {
        if (!accountLane) return@LaunchedEffect
        // A failed account lookup likewise counts as no servers.
        val accounts = runCatching { flow.accountServers() }.getOrDefault(emptyList())
        when (serverChoiceFor(accounts)) {
            ServerChoice.Seed -> {
                // single() throws unless there is exactly one account server; that throw is caught
                // here and reported like a failed sign-in.
                val seeded = runCatching { flow.useAccountServer(accounts.single().address) }
                if (seeded.isSuccess) {
                    onSelected()
                    return@LaunchedEffect
                }
                error.value = flow.signInErrorMessage(
                    seeded.exceptionOrNull() ?: IllegalStateException()
                )
                // After a failed auto-selection the list is left empty rather than offering the
                // server that just failed.
                accountServers.value = emptyList()
            }
            ServerChoice.Pick, ServerChoice.None -> accountServers.value = accounts
        }
    }

    // NAS setup takes over the step while active; it targets the typed address,
    // or else the first discovered server.
    if (nasBranch != null && nas.active) {
        // A typed address wins once trimmed; if it is blank the first discovered server is used,
        // and with neither the path is empty.
        val exportPath = address.value.trim().ifBlank {
            servers.value?.firstOrNull()?.address ?: ""
        }
        nasBranch(nas,
            exportPath,
            {
                connectToNasAddress(
                    nas, exportPath, scope, busy, error, flow, signInFirst, password, onSelected,
                )
            },
            { nas.active = false },
        )
        // Return early so only the NAS UI renders, not the normal step.
        return
    }

    StepColumn {
        FindServerStepContent(
            accountLane = accountLane,
            copy = copy,
            scope = scope,
            flow = flow,
            signInFirst = signInFirst,
            onSelected = onSelected,
            onPairInstead = onPairInstead,
            rescue = rescue,
            nasBranch = nasBranch,
            productName = productName,
            nas = nas,
            accountState = accountServers,
            busyState = busy,
            errorState = error,
            manualState = address,
            secretState = password,
            serversState = servers,
            discoverAttemptState = discoverAttempt,
        )
    }
}
