package com.calrolia.tv.remote

import com.calrolia.tv.data.AppPrefs
import com.calrolia.tv.data.RemoteAccess
import java.util.concurrent.CancellationException

/**
 * Self-heal for a moved remote-access address.
 *
 * Re-reads this server's paired row from the control plane (`account/me`) and, only when the stored
 * funnel hostname is stale and the new address verifies, swaps in the new address.
 *
 * The persistence step is injected as [saveVerified], which re-fetches and verifies the scoped
 * credentials against the new host before writing a [RemoteAccess] bundle. A hostname from
 * `account/me` is never adopted on faith: one that fails verification leaves the stored bundle
 * untouched.
 */
class FunnelAddressRefresher(
    private val control: ControlPlaneClient,
    private val accounts: AccountStore,
    private val prefs: AppPrefs,
    /**
     * Re-fetches + verifies the scoped bundle against the given funnel and persists it on success.
     * Must not write unless it verified; returns false on failure, leaving the stored bundle unchanged.
     */
    private val saveVerified: suspend (funnel: String, scopedToken: String, scopedUserId: String?) -> Boolean,
    /** Drops the stale session so the next remote call forces a re-exchange. */
    private val resetSessions: suspend () -> Unit = {},
) {
    /**
     * Compares the stored funnel hostname to the control plane's paired-server row for our server and
     * repairs a moved remote-access address. Only the funnel address is ever swapped, and only after the
     * bundle verified; every other outcome is reported as a non-destructive [FunnelRefresh] so the caller
     * leaves the known-good bundle untouched.
     */
    suspend fun refresh(): FunnelRefresh {
        // A read that throws is treated the same as no stored bundle.
        val current = runCatching { prefs.remoteAccess() }.getOrNull()
            ?: return FunnelRefresh.NoBundle

        val token = accounts.sessionToken()
            ?: return FunnelRefresh.NoSession

        val me = when (val r = control.accountMe(token)) {
            is CpResult.Ok -> r.value
            is CpResult.Error ->
                // A definitive auth failure can't recover without signing in again; anything else is
                // treated as a transient, non-destructive failure.
                return if (r.isDefinitiveAuthFailure()) FunnelRefresh.NeedsSignIn else FunnelRefresh.Unreachable
        }

        // The row is chosen by this server's id together with the stored hostname.
        val myServerId = runCatching { prefs.serverId() }.getOrNull()
        val row = me.pairedHomeServerFor(myServerId, current.funnelHostname)
            ?: return FunnelRefresh.NoRow

        // Only an explicit case-insensitive `off` opts out of publishing; a missing mode means publish.
        if (row.ingressMode?.trim()?.equals(FunnelAddressRefresher.Companion.INGRESS_OFF, ignoreCase = true) == true) {
            return FunnelRefresh.NotPublished
        }

        // A blank hostname counts as not published rather than as a move to an empty address.
        val fresh = row.funnelHostname?.trim()?.takeIf { it.isNotEmpty() }
            ?: return FunnelRefresh.NotPublished

        // Trimmed and case-insensitive, so " Host.Example " against "host.example" is Unchanged
        // and skips re-verification.
        if (fresh.equals(current.funnelHostname.trim(), ignoreCase = true)) return FunnelRefresh.Unchanged

        val verified = try {
            // Only the host changes; the stored scoped token and user id are reused.
            saveVerified(fresh, current.scopedToken, current.scopedUserId)
        } catch (t: CancellationException) {
            // Rethrown so that cancelling the calling coroutine propagates instead of being
            // reported as a failed verification.
            throw t
        } catch (e: Throwable) {
            // Any other throw from saveVerified counts as unverified, so the result is Unverified
            // and the stored bundle is left as it was.
            false
        }

        return if (verified) {
            // The session was minted for the old host; drop it so the next remote request
            // re-exchanges for the new one.
            runCatching { resetSessions() }
            // A failure while dropping sessions is swallowed; the verified address is already
            // saved, so the result is still Repaired.
            FunnelRefresh.Repaired(fresh)
        } else {
            // The stored bundle was not touched, but the discovered new address failed verification.
            FunnelRefresh.Unverified
        }
    }

    private companion object {
        /** The `ingress_mode` value of a server that publishes no public address. */
        const val INGRESS_OFF = "off"
    }
}
