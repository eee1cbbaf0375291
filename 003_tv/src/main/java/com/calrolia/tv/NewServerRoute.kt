package com.calrolia.tv

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import com.calrolia.tv.setup.HttpNewServerDoors
import com.calrolia.tv.setup.NewServerScreen
import com.calrolia.tv.setup.NewServerState
import com.calrolia.tv.setup.pchost.ProcessPcHostOps
import com.calrolia.tv.source.SetupFlow

/**
 * The wizard's "set up a new server" branch (its `newServerBranch` slot): [NewServerScreen] over the
 * server's own doors, this PC's real processes, and [flow]'s sign-in, so the new admin lands signed in.
 * No Calrolia account is signed in on this build, so the claim step offers only "connect it later".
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
        claimCode = null,
        postClaim = null,
        onCopy = copy,
        onShare = copy,
        pcHost = pcHost,
        onDone = onDone,
        onBack = onBack,
    )
}
