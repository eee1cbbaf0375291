package com.calrolia.tv.setup

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * What the NAS claim button does: redeems the approved plan through [NasSetupState.claim] in
 * [scope], with the admin password as typed. The password is forgotten once the companion has
 * taken the claim; a refused or unreachable claim keeps it, so trying again needs no retyping.
 */
internal fun claim(
    companionUrl: String,
    scope: CoroutineScope,
    state: NasSetupState,
    lan: CompanionLan,
    jellyfinAddress: String,
    claimCode: suspend () -> String,
    adminPasswordState: MutableState<String>,
) {
    scope.launch {
        val result = state.claim(lan, companionUrl, jellyfinAddress, adminPasswordState.value, claimCode)
        if (result is NasClaimResult.Claimed) adminPasswordState.value = ""
    }
}
