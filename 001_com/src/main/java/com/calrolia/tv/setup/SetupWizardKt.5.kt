/*
 * Renders the find-server step from state holders the caller owns, so what it shows comes from
 * those holders and not from anything it keeps itself. With accountLane set it works only from
 * accountState and returns early; otherwise it works from serversState, where null still means the
 * search is running. Row clicks and the manual-entry submit are wrapped in remembered lambdas that
 * pass busyState, errorState, secretState, flow and onSelected to the connect helpers. The retry
 * button only increments discoverAttemptState, and the NAS button only sets nas.active.
 */
package com.calrolia.tv.setup

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calrolia.tv.source.DiscoveredServer
import com.calrolia.tv.source.SetupFlow
import kotlinx.coroutines.CoroutineScope

// Body of the find-server step. It shows either the servers on a connected account or the
// servers found on the local network, then the manual address entry and the retry, NAS and
// pairing options.
@Composable
internal fun FindServerStepContent(
    accountLane: Boolean,
    copy: WizardCopy,
    scope: CoroutineScope,
    flow: SetupFlow,
    signInFirst: Boolean,
    onSelected: () -> Unit,
    onPairInstead: (() -> Unit)?,
    rescue: (@Composable (onRetry: () -> Unit) -> Unit)?,
    nasBranch: (@Composable (NasSetupState, String, () -> Unit, () -> Unit) -> Unit)?,
    productName: String?,
    nas: NasSetupState,
    accountState: MutableState<List<DiscoveredServer>?>,
    busyState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    manualState: MutableState<String>,
    secretState: MutableState<String>,
    serversState: MutableState<List<DiscoveredServer>?>,
    discoverAttemptState: MutableState<Int>,
) {
    // The account lane returns before the discovery UI, so the rescue, NAS and pairing options
    // never appear in it.
    if (accountLane) {
        val owned = accountState.value
        // Three states: null while the account lookup is pending, non-empty once servers are
        // known, and empty when the lookup finished with none reachable.
        if (owned == null) {
            SearchingLine("Looking for the servers on your account...")
        } else if (owned.isNotEmpty()) {
            StepBody("Pick the server this device should use.")
            Spacer(Modifier.height(20.dp))
            // Each click handler is remembered under its server and inputs, so it is rebuilt only
            // when one of those changes. The last argument is true for the first row only.
            owned.forEachIndexed { index, server ->
                ServerRow(
                    server.name,
                    server.address,
                    remember(scope, flow, onSelected, server) {
                        { useAccountFor(server, scope, busyState, errorState, flow, onSelected) }
                    },
                    index == 0,
                )
                Spacer(Modifier.height(12.dp))
            }
            // An error left by a failed account selection is shown under the list.
            errorState.value?.let {
                Spacer(Modifier.height(12.dp))
                StepBody(it)
            }
        } else {
            StepBody("None of the servers on your account answered on this network. Enter an address below.")
            Spacer(Modifier.height(20.dp))
            // All three boolean arguments are fixed to true here, whereas the discovery branch
            // below passes signInFirst and found.isEmpty().
            ManualServerEntry(
                copy,
                manualState.value,
                remember { { manualState.value = it } },
                secretState.value,
                remember { { secretState.value = it } },
                true,
                true,
                true,
                errorState.value,
                remember(scope, flow, signInFirst, onSelected) {
                    {
                        connectToManualAddress(
                            manualState, scope, busyState, errorState, flow, signInFirst, secretState,
                            onSelected,
                        )
                    }
                },
            )
        }
        return
    }

    // The pairing option is offered even while the network search is still running.
    if (serversState.value == null) {
        SearchingLine("Looking on your network... this usually takes a second.")
        onPairInstead?.let { PairRung(it) }
    } else {
        // The value is read again rather than held in a local, and it is non-null here because
        // this is the else of the null check.
        val found = serversState.value!!
        // An empty result gets the troubleshooting text, and the rows below it are skipped.
        if (found.isEmpty()) {
            StepBody("Calrolia has not found it yet")
            StepBody("Three things this usually is. Your server may be off or asleep - a box that has just woken up takes a moment to answer. This device may be on a different network from your box - a guest network, or a separate band your router keeps apart. Or something on your network is quietly dropping the message Calrolia uses to find things.")
            StepBody("Any of those is fixed by naming the address yourself. Your box's address, then a colon, then the number. The box's own settings page, or your router's list of devices, will show it.")
        } else {
            StepBody("Pick your server, or type its address.")
        }
        Spacer(Modifier.height(20.dp))
        found.forEachIndexed { index, server ->
            ServerRow(
                server.name,
                server.address,
                remember(scope, flow, signInFirst, onSelected, server) {
                    {
                        connectToServer(
                            server, scope, busyState, errorState, flow, signInFirst, secretState,
                            onSelected,
                        )
                    }
                },
                index == 0,
            )
            Spacer(Modifier.height(12.dp))
        }
        // The last two flags follow found.isEmpty(): zero servers gives true, true and two servers
        // gives false, false.
        ManualServerEntry(
            copy,
            manualState.value,
            remember { { manualState.value = it } },
            secretState.value,
            remember { { secretState.value = it } },
            signInFirst,
            found.isEmpty(),
            found.isEmpty(),
            errorState.value,
            remember(scope, flow, signInFirst, onSelected) {
                {
                    connectToManualAddress(
                        manualState, scope, busyState, errorState, flow, signInFirst, secretState,
                        onSelected,
                    )
                }
            },
        )

        // The rescue slot only appears when nothing was found or the last attempt failed;
        // retrying bumps the attempt counter so discovery runs again.
        val rescueSlot = rescue
        // With three servers found and errorState null, no rescue is shown; after a failed connect
        // sets errorState, it appears.
        if (rescueSlot != null && (found.isEmpty() || errorState.value != null)) {
            Spacer(Modifier.height(20.dp))
            // The lambda is remembered without keys and reads the counter when it runs, so a click
            // moves it from 2 to 3, for example.
            rescueSlot(remember { { discoverAttemptState.value = discoverAttemptState.value + 1 } })
        }

        // The NAS offer needs both a nasBranch and an offeredFor(productName) that returns true.
        // The branch composable is not called here, and the button only sets nas.active.
        if (nasBranch != null && NasSetupCopy.offeredFor(productName)) {
            Spacer(Modifier.height(20.dp))
            StepBody("If your movies and shows live on a NAS or another always-on box, Calrolia can run there too - so watching from away does not depend on this device staying on.")
            Spacer(Modifier.height(8.dp))
            WizardButton("My server runs on a NAS", false, remember(nas) { { nas.active = true } })
        }

        // Pairing comes last in both discovery states and never in the account lane.
        onPairInstead?.let { PairRung(it) }
    }
}
