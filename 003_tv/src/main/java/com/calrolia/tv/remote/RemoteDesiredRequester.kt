package com.calrolia.tv.remote

// The *request* half of the Options Remote section: the same sequence the status read
// runs, then it files the requested desired-ingress.
//
// - `account/me` furnishes the session + entitlement, and together with the live server
//   identity the `ownership` of the home-server row.
// - the remote status for that row is read, or the desired ingress is written, and the
//   result is mapped to a [RemoteRequest].

internal class RemoteDesiredRequester(
  private val control: ControlPlaneClient,
  private val accounts: AccountStore,
  private val myJellyfinServerId: suspend () -> String?,
) {
  suspend fun load(): RemoteRequest = withRow { token, server, ownership ->
    when (val st = control.remoteStatus(token, server.homeServerId)) {
      is CpResult.Ok -> RemoteRequest.Known(remoteHubState(server, st.value, ownership))
      is CpResult.Error -> asFailure(st)
    }
  }

  /** File [mode] as the desired ingress for this account's home server. */
  suspend fun request(mode: DesiredIngress): RemoteRequest = withRow { token, server, ownership ->
    when (val r = control.setDesiredIngress(token, server.homeServerId, mode)) {
      is CpResult.Ok -> RemoteRequest.Known(remoteHubState(server, r.value, ownership))
      is CpResult.Error -> asFailure(r)
    }
  }

  /**
   * Resolve the session, the account, the signed-in home server, and its ownership. A
   * missing session, a failed account read or a missing home server resolves here to the
   * terminal [RemoteRequest] and never reaches [body], so both the read and the write
   * operate on the same resolved row.
   */
  private suspend fun withRow(
    body: suspend (token: String, server: AccountHomeServer, ownership: AwayRowOwnership) -> RemoteRequest,
  ): RemoteRequest {
    // Without a session token, no control-plane call is made.
    val token = accounts.sessionToken() ?: return RemoteRequest.SignedOut
    val me = when (val r = control.accountMe(token)) {
      is CpResult.Ok -> r.value
      is CpResult.Error -> return asFailure(r)
    }
    // A failure to read the live server identity is treated as unknown (null) rather than ending
    // the request, so a row can still be chosen and its ownership worked out without it.
    val mine = runCatching { myJellyfinServerId() }.getOrNull()
    val server = me.homeServerFor(mine) ?: return RemoteRequest.NoHomeServer
    // Uses the same `mine` value as the row lookup, so the chosen row and its ownership always
    // agree.
    val ownership = me.rowOwnership(mine)
    return body(token, server, ownership)
  }
}

/** Map a status/desired read failure to the outcomes the Hub section surfaces. */
private fun asFailure(error: CpResult.Error): RemoteRequest = when {
  // The auth check runs before the code checks, so a definitive auth failure always reports
  // SessionRejected whatever its code.
  error.isDefinitiveAuthFailure() -> RemoteRequest.SessionRejected
  error.code == "not_entitled" -> RemoteRequest.NotEntitled
  error.code == "home_server_not_found" -> RemoteRequest.NoHomeServer
  else -> RemoteRequest.Unavailable(error.message)
}
