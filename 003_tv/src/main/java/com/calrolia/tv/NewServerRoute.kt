package com.calrolia.tv

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import com.calrolia.tv.claim.ClaimClient
import com.calrolia.tv.remote.ControlPlaneClient
import com.calrolia.tv.remote.mintCompanionClaimCode
import com.calrolia.tv.setup.HttpNewServerDoors
import com.calrolia.tv.setup.NasSetupScreen
import com.calrolia.tv.setup.NasSetupState
import com.calrolia.tv.setup.NewServerScreen
import com.calrolia.tv.setup.NewServerState
import com.calrolia.tv.setup.OkHttpCompanionLan
import com.calrolia.tv.setup.pchost.ProcessPcHostOps
import com.calrolia.tv.source.SetupFlow

/**
 * The wizard's "set up a new server" branch (its `newServerBranch` slot): [NewServerScreen] over the
 * server's own doors, this PC's real processes, and [flow]'s sign-in, so the new admin lands signed in.
 * Its last step claims the server for the signed-in Calrolia account ([accountClaimCode], [ClaimClient]);
 * with no account service set, it offers only "connect it later".
 */
fun newServerBranch(flow: SetupFlow): @Composable (NewServerState, () -> Unit, () -> Unit) -> Unit = { state, onDone, onBack ->
    val doors = remember { HttpNewServerDoors() }
    val pcHost = remember { ProcessPcHostOps() }
    val clipboard = LocalClipboardManager.current
    val copy: (String) -> Unit = { clipboard.setText(AnnotatedString(it)) }
    NewServerScreen(
        state,
        doors,
        discover = flow::discoverServers,
        signIn = { address, user, password -> flow.selectServer(address); flow.signInWithPassword(user, password); true },
        claimCode = if (controlPlaneUrl() != null) accountClaimCode() else null,
        postClaim = remember { ClaimClient() }::claim,
        onCopy = copy,
        onShare = copy,
        pcHost = pcHost,
        onDone = onDone,
        onBack = onBack,
    )
}

/**
 * The wizard's "my server runs on a NAS" branch (its `nasBranch` slot): [NasSetupScreen] over the companion
 * beside the server's address, claimed for the signed-in Calrolia account with [accountClaimCode].
 */
fun nasBranch(): @Composable (NasSetupState, String?, () -> Unit, () -> Unit) -> Unit = { nas, address, onClaimed, onExit ->
    val lan = remember { OkHttpCompanionLan() }
    val clipboard = LocalClipboardManager.current
    NasSetupScreen(nas, address.orEmpty(), lan, accountClaimCode(), { clipboard.setText(AnnotatedString(it)) }, onClaimed, onExit)
}

/**
 * A one-time companion claim code for the signed-in Calrolia account, from its control plane. Blank when no
 * account is signed in (or no control plane is set): the screens then ask the person to sign in.
 */
fun accountClaimCode(): suspend () -> String = {
    controlPlaneUrl()?.let { mintCompanionClaimCode(ControlPlaneClient(it), accountStore) }.orEmpty()
}
