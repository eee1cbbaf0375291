package com.calrolia.tv.remote

import com.calrolia.tv.data.AppPrefs
import kotlinx.coroutines.delay

/**
 * The computer at home's side of Watch from anywhere: it checks in with the control plane for its
 * home server (the hub poll, the heartbeat that [hubIsFresh] reads), and answers each pending
 * re-issue of a paired device with a scoped token that [mintScoped] makes for that request's
 * purpose from the scoped user's credential.
 */
class HubHeartbeat(
    private val control: ControlPlaneClient,
    private val accounts: AccountStore,
    private val prefs: AppPrefs,
    private val mintScoped: suspend (credential: String, purpose: String) -> String,
) {
    /** One check-in; the poll, or null when this PC is signed out or its server has no row of its own. */
    suspend fun beat(): HubPoll? {
        val token = accounts.sessionToken() ?: return null
        val me = (control.accountMe(token) as? CpResult.Ok)?.value ?: return null
        val serverId = prefs.serverId()
        val server = me.homeServerFor(serverId)?.takeIf { me.rowOwnership(serverId).speaksForThisHousehold } ?: return null
        val poll = (control.hubPoll(token, server.homeServerId) as? CpResult.Ok)?.value ?: return null
        val scoped = prefs.scopedRemoteUser() ?: return poll
        for (request in poll.pendingReissues) {
            val fresh = runCatching { mintScoped(scoped.password, request.scopedAuthPurpose) }.getOrNull() ?: continue
            control.fulfilReissue(token, server.homeServerId, request.reissueId, scoped.userId, fresh)
        }
        return poll
    }

    /** Checks in every [everyMs], well inside the freshness window, until cancelled. */
    suspend fun run(everyMs: Long = FRESH_WINDOW_MILLIS / 2) {
        while (true) {
            runCatching { beat() }
            delay(everyMs)
        }
    }
}
