package com.calrolia.tv.remote

import com.calrolia.tv.data.JellyfinClientProvider
import kotlinx.coroutines.flow.first

/**
 * Client-side entitlement gate. When a refresh flips true→false the Jellyfin
 * provider is reset.
 */
class EntitlementGuard(
    private val control: ControlPlaneClient,
    private val accounts: AccountStore,
    private val provider: JellyfinClientProvider
) {
    suspend fun isEntitled(): Boolean = accounts.state.first().entitled

    /** Refresh entitlement; resets the Jellyfin provider if it just lapsed. */
    suspend fun refresh() {
        // With no session token nothing is fetched, and the stored flag stays as it was.
        val token = accounts.sessionToken() ?: return
        when (val r = control.getEntitlement(token)) {
            is CpResult.Ok -> {
                // Read before saving, so the old value is still there for the true-to-false check
                // below.
                val was = accounts.state.first().entitled
                accounts.saveEntitled(r.value.entitled)
                if (was && !r.value.entitled) {
                    provider.reset()
                }
            }
            is CpResult.Error -> { /* keep last-known value */ }
        }
    }
}
