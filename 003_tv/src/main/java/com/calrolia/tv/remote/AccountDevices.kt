package com.calrolia.tv.remote

/**
 * The signed-in account's device manager: list devices, revoke one by session
 * id. Owns the signed-out / rejected-session / route-gap / unreachable handling
 * so the screen is a thin renderer.
 */
class AccountDevices(
    private val control: ControlPlaneClient,
    private val accounts: AccountStore,
) {

    /** Load the caller's devices. */
    suspend fun list(): DeviceList {
        // Without a session token no request is made.
        val token = accounts.sessionToken() ?: return DeviceList.SignedOut
        return when (val r = control.accountDevices(token)) {
            is CpResult.Ok -> DeviceList.Known(r.value.devices)
            is CpResult.Error -> when {
                // Checked before route absence, so an error matching both reads as a rejected
                // session.
                r.isDefinitiveAuthFailure() -> DeviceList.SessionRejected
                r.isRouteAbsent() -> DeviceList.Unsupported
                else -> DeviceList.Unreachable(r.message)
            }
        }
    }

    /**
     * Revoke [sessionId]. A blank id is refused before the store is even
     * consulted, so it reads as [RevokeOutcome.CurrentDevice], never a phantom
     * "revoked". Otherwise revoke under the caller's session token and map.
     */
    suspend fun revoke(sessionId: String): RevokeOutcome {
        // Trimming makes a whitespace-only id count as blank and sends the trimmed id to the
        // server.
        val id = sessionId.trim()
        if (id.isEmpty()) return RevokeOutcome.CurrentDevice
        val token = accounts.sessionToken() ?: return RevokeOutcome.SignedOut
        return when (val r = control.revokeDevice(token, id)) {
            is CpResult.Ok -> RevokeOutcome.Revoked
            is CpResult.Error -> when {
                r.isDefinitiveAuthFailure() -> RevokeOutcome.SessionRejected
                // The server's refusal to revoke the caller's own session maps to the same outcome
                // as a blank id.
                r.code == "cannot_revoke_current_session" -> RevokeOutcome.CurrentDevice
                r.code == "demo_account_protected" -> RevokeOutcome.Protected(r.message)
                else -> RevokeOutcome.Unreachable(r.message)
            }
        }
    }
}
