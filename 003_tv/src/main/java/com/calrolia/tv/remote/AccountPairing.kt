package com.calrolia.tv.remote

import com.calrolia.tv.data.AppPrefs
import com.calrolia.tv.source.ScopedAuthPurpose
import com.calrolia.tv.source.wireName

/**
 * Pairing devices with the Calrolia account. The signed-in device creates a one-time `PAIR-` code
 * for its home server, which it registers with the control plane on the way so the code can name
 * it; another device redeems the code through [redeemer]. A PC that made the scoped remote user reports
 * that user's scope to the control plane once, with a token [mintScoped] makes for it, so that its
 * codes carry the scoped login to the devices that redeem them.
 */
class AccountPairing(
    private val control: ControlPlaneClient,
    private val accounts: AccountStore,
    private val prefs: AppPrefs,
    private val redeemer: PairingRedeemer,
    private val deviceLabel: String,
    private val platform: String = "windows",
    private val mintScoped: (suspend (credential: String, purpose: String) -> String)? = null,
) {
    /** A fresh code for this device's home server, or why none could be made. */
    suspend fun createCode(): PairCode {
        val token = accounts.sessionToken() ?: return PairCode.Problem(CalroliaAccount.SIGN_IN_FIRST)
        val home = prefs.connection() ?: return PairCode.Problem(NO_HOME_SERVER)
        val name = prefs.serverIdentity().serverName ?: home.serverUrl
        val homeServerId = when (val r = control.registerHomeServer(token, name, home.serverUrl, prefs.serverId(), home.backendKind.wireName())) {
            is CpResult.Ok -> r.value.homeServerId
            is CpResult.Error -> return PairCode.Problem(r.message)
        }
        val scoped = prefs.scopedRemoteUser()
        if (scoped != null && prefs.reportedScopedToken() == null) {
            val fresh = runCatching { mintScoped?.invoke(scoped.password, ScopedAuthPurpose.SCOPE) }.getOrNull()
            if (fresh != null && control.scopeHomeServer(token, homeServerId, prefs.reachableLibraries().toList(), scoped.userId, fresh) is CpResult.Ok) {
                prefs.saveReportedScopedToken(fresh)
            }
        }
        // The scoped login travels with the code once this PC has handed one to the control plane.
        return when (val r = control.mintPairing(token, homeServerId, bindScopedToken = prefs.reportedScopedToken() != null)) {
            is CpResult.Ok -> PairCode.Made(r.value.code, r.value.qrPayload ?: r.value.code)
            is CpResult.Error -> PairCode.Problem(r.message)
        }
    }

    /** Redeems a code made on another device: this device joins that household's account. */
    suspend fun redeem(code: String): PairingRedeemed = redeemer.redeem(code, deviceLabel, platform)

    companion object {
        const val NO_HOME_SERVER = "Connect this device to your server first: the code names it."
    }
}

/** A pairing code made for another device, or why none could be made. */
sealed interface PairCode {
    data class Made(val code: String, val qrPayload: String) : PairCode
    data class Problem(val message: String) : PairCode
}
