package com.calrolia.tv.remote

import com.calrolia.tv.data.AppPrefs
import com.calrolia.tv.source.backendKindFromWire
import java.util.concurrent.CancellationException

/**
 * The redeem-chain orchestrator. Redeeming an owner code issues a session, looks up the
 * account's identity and files it in [AccountStore], files a proactive reissue when the scoped
 * token is shared, and, if a home server and scoped Jellyfin login were published, stores them
 * through [saveVerified].
 *
 * Sequential by design: each step runs after the previous one has finished.
 */
class PairingRedeemer(
    private val control: ControlPlaneClient,
    private val accounts: AccountStore,
    private val prefs: AppPrefs,
    private val saveVerified: suspend (
        serverUrl: String,
        token: String,
        userId: String?,
    ) -> Boolean,
    /** Called once the remote access has been stored; failures here are ignored. */
    private val onRemoteAccessStored: suspend () -> Unit = {},
) {

    /**
     * Redeems the entered code and applies the published outcome. Identity is always filed; a
     * Jellyfin login is stored only when published, and a failed verification of it collapses
     * to [PairingRedeemed.Unverified].
     */
    suspend fun redeem(
        code: String,
        deviceLabel: String,
        platform: String,
    ): PairingRedeemed {
        // Emptiness is tested on the normalized code, so a code that normalizes to nothing never
        // reaches the control plane.
        val typed = normalizePairingCode(code)
        if (typed.isEmpty()) return PairingRedeemed.EmptyCode

        // A refusal returns before anything is saved.
        val redeem = when (val r = control.redeemPairing(typed, deviceLabel, platform)) {
            is CpResult.Ok -> r.value
            is CpResult.Error -> return PairingRedeemed.Refused(r.message, r.code)
        }

        // File the account identity; the email is empty when the lookup fails.
        val email = when (val me = control.accountMe(redeem.sessionToken)) {
            is CpResult.Ok -> me.value.email
            is CpResult.Error -> ""
        }
        accounts.saveSession(
            accountId = redeem.accountId,
            sessionToken = redeem.sessionToken,
            email = email,
            entitled = redeem.entitled,
            origin = SessionOrigin.PAIRING,
        )
        // A shared scoped token is treated as orphaned: file a reissue request for it.
        fileProactiveReissue(redeem)

        // This check runs after the session is saved and any reissue is filed, so an
        // UnknownServerKind outcome still leaves the account signed in.
        val serverKind = backendKindFromWire(redeem.homeServer?.serverKind)
            ?: return PairingRedeemed.UnknownServerKind(redeem.homeServer?.serverKind ?: "")
        // A blank hostname or token counts as unpublished, the same as a missing one.
        val serverUrl = redeem.homeServer?.funnelHostname?.trim()?.takeIf { it.isNotEmpty() }
        val linkedToken = redeem.scopedJellyfin?.token?.trim()?.takeIf { it.isNotEmpty() }
        // Account linked, nothing published: the identity is filed, but there is nothing to store.
        val missingPublishedServer = serverUrl == null || linkedToken == null
        if (missingPublishedServer) {
            return PairingRedeemed.SignedInNotPublishing(redeem.entitled)
        }
        // Best-effort: a failure to record the kind does not stop the pairing.
        runCatching { prefs.saveRemoteServerKind(serverKind) }

        // Both values are non-null here because of the check above; the user id may still be null.
        val verified = saveVerified(serverUrl, linkedToken, redeem.scopedJellyfin?.userId)
        // The server kind is already recorded at this point, so an Unverified result leaves it in
        // place.
        if (!verified) return PairingRedeemed.Unverified

        // Publish the server id only while no Connection exists yet (or it cannot be read).
        val publishedServerId = redeem.homeServer?.jellyfinServerId?.trim()?.takeIf { it.isNotEmpty() }
        if (publishedServerId != null) {
            val noConnectionYet = runCatching { prefs.connection() }.getOrNull() == null
            // A failed read of the Connection counts as no Connection; a failed save is ignored
            // and the result is still Paired.
            if (noConnectionYet) runCatching { prefs.saveServerId(publishedServerId) }
        }
        // Best-effort callback: a failure here must not fail the stored pairing.
        // Never swallows CancellationException though, so cancellation still propagates.
        try {
            onRemoteAccessStored()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Throwable) {
            // Best-effort, as documented above.
        }
        return PairingRedeemed.Paired(serverUrl, redeem.entitled)
    }

    /** Files one "orphaned" reissue request when the scoped Jellyfin token is shared. One try,
     *  no retry; any failure other than cancellation is ignored. */
    private suspend fun fileProactiveReissue(redeem: RedeemResult) {
        // A missing scoped login or a null shared flag counts as not shared.
        if (redeem.scopedJellyfin?.shared != true) return
        // A blank home server id is sent as null.
        val homeServerId = redeem.homeServer?.homeServerId?.trim()?.takeIf { it.isNotEmpty() }
        // Never swallows CancellationException — same reasoning as the onRemoteAccessStored guard
        // in redeem().
        try {
            control.requestReissue(redeem.sessionToken, homeServerId, "orphaned")
        } catch (e: CancellationException) {
            throw e
        } catch (_: Throwable) {
            // Best-effort, as documented above.
        }
    }
}
