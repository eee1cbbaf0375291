package com.calrolia.tv.trakt

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The single owner of Trakt's token *lifecycle*: the one point that decides whether a token is
 * fresh, refreshes it near expiry, and — on rotation — persists the NEW refresh token before
 * handing it out. Callers ask [current] for a fresh credential instead of touching
 * [TraktCredentialStore] or [TraktDeviceAuth] directly, so there is exactly one refresh path.
 *
 * Concurrency: a [Mutex] serialises the refresh with every other read/write, so concurrent
 * callers trigger at most one refresh round-trip and see the same (already-rotated) credential.
 *
 * [nowMs] and the collaborators are injected so the rotation/expiry logic can run against a
 * fake clock and fake auth/store.
 */
class TraktTokens(
    private val store: TraktCredentialStore,
    private val auth: TraktDeviceAuth,
    private val nowMs: () -> Long,
) {
    /**
     * Kotlin's Mutex is not reentrant, so no method here may call another locked method from
     * inside withLock, or it will suspend forever.
     */
    private val mutex = Mutex()

    /**
     * The stored credential, refreshed if it is at/near expiry. Returns:
     *  - the credential (fresh as-issued, or freshly rotated+persisted) when linked and usable;
     *  - `null` when unlinked, or when the refresh token had been revoked ([TraktRefreshResult.Rejected]
     *    — the stored credential is then cleared) or refresh is offline and the token is past its
     *    actual expiry (cannot recover without a relink).
     *
     * While offline, a near-expiry credential is still returned as long as it has not actually
     * expired.
     */
    suspend fun current(): TraktCredential? = mutex.withLock {
        // When unlinked, return null without calling auth at all.
        val stored = store.load() ?: return@withLock null
        // Read the clock once so the refresh decision and the offline expiry check below judge the
        // same instant.
        val now = nowMs()
        if (!stored.needsRefresh(now)) return@withLock stored

        // Near/at expiry: rotate before handing the credential out.
        when (val r = auth.refresh(stored.refreshToken)) {
            is TraktRefreshResult.Rotated -> {
                // Carry the display name forward and persist the rotated pair BEFORE returning.
                val next = r.credential.copy(userName = stored.userName)
                // The save happens inside the lock, so a caller waiting on the mutex loads the
                // rotated pair and does not refresh again with the old refresh token.
                store.save(next)
                next
            }
            TraktRefreshResult.Rejected -> {
                // Revoked refresh token: the link is dead. Drop it so the user is told to relink.
                store.clear()
                null
            }
            // The comparison is strict. With expiresAtEpochMs 1000, now 999 still returns the
            // stored credential, but now 1000 returns null.
            TraktRefreshResult.Offline -> {
                // Can't refresh right now. Usable only if the token has not actually expired yet.
                if (now < stored.expiresAtEpochMs) stored else null
            }
        }
    }

    /** Store a freshly-authorized credential (the device-code flow's successful result). */
    suspend fun link(credential: TraktCredential) = mutex.withLock { store.save(credential) }

    /**
     * Cache the resolved Trakt username onto the stored credential. A no-op when unlinked, or when
     * [userName] already matches — so repeated calls cause no redundant writes.
     */
    suspend fun rememberUserName(userName: String) = mutex.withLock {
        val stored = store.load() ?: return@withLock
        if (stored.userName != userName) store.save(stored.copy(userName = userName))
    }

    /**
     * Unlink: revoke the stored access token ([TraktDeviceAuth.revoke]), then drop the stored
     * credential. The local clear runs whether or not a credential was stored.
     */
    suspend fun unlink() = mutex.withLock {
        // Revoke runs only when a credential is stored, and it runs before the local clear.
        store.load()?.let { auth.revoke(it.accessToken) }
        store.clear()
    }

    /** Drop the stored credential without revoking. */
    suspend fun invalidate() = mutex.withLock { store.clear() }

    /** The stored credential as-is (no refresh attempt) — for rendering link state only. */
    suspend fun currentForDisplay(): TraktCredential? = mutex.withLock { store.load() }
}
