package com.calrolia.tv.remote

import com.calrolia.tv.source.MediaSessionProvider
import java.util.concurrent.CancellationException
import kotlin.time.TimeSource
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first

/**
 * Re-checks the account's entitlement against the control plane and resets the media session
 * provider when a previously entitled account turns out to be no longer entitled.
 *
 * Only a definitive answer from the host marks the session as rejected; a host that cannot be
 * reached yields [EntitlementVerdict.Unreachable] and leaves the account alone. [refreshIfDue]
 * runs the same [refresh] on a fixed interval.
 */
class EntitlementGuard(
    private val control: ControlPlaneClient,
    private val accounts: AccountStore,
    private val provider: MediaSessionProvider,
    /** Called after a served refresh; any failure is ignored (see [refresh]). */
    private val refreshFunnelAddress: suspend () -> Unit = {},
    /** Monotonic clock for periodic-refresh due checks ([refreshIfDue]). */
    private val nowMs: () -> Long = { MONOTONIC.elapsedNow().inWholeMilliseconds },
) {
    private val _needsSignIn = MutableStateFlow(false)

    /**
     * True when the host has *definitively* denied playback -- not when it simply could not be
     * reached. See [EntitlementVerdict].
     */
    val needsSignIn: StateFlow<Boolean> = _needsSignIn.asStateFlow()

    /**
     * The session a [EntitlementVerdict.SessionRejected] verdict condemned, or null.
     *
     * Holding its identity here tells a new session apart from the session that was rejected.
     */
    private var rejectedToken: String? = null

    /** Whether the account is currently stored as entitled. */
    suspend fun isEntitled(): Boolean = accounts.state.first().entitled

    /**
     * Ask the host for the current entitlement, store the answer, and reset the media session
     * provider the moment it turns out the user is no longer entitled.
     */
    suspend fun refresh(): EntitlementReading {
        val token = accounts.sessionToken()
        if (token == null) {
            // Signed out.
            clearRejection()
            return reading(EntitlementVerdict.NoSession)
        }

        // A token other than the rejected one clears the earlier rejection.
        if (rejectedToken != null && rejectedToken != token) {
            clearRejection()
        }

        when (val r = control.getEntitlement(token)) {
            is CpResult.Ok -> {
                clearRejection()
                // The stored value is read before saving, so the provider is reset only on an
                // entitled-to-not-entitled change, not on every "not entitled" answer.
                val was = accounts.state.first().entitled
                val now = r.value.entitled
                accounts.saveEntitled(now)
                if (was && !now) provider.reset()
            }

            is CpResult.Error ->
                if (r.isDefinitiveAuthFailure()) {
                    sessionRejected(token)
                    return reading(EntitlementVerdict.SessionRejected)
                } else {
                    // The host did not answer, so nothing about the account is known to be wrong.
                    return reading(EntitlementVerdict.Unreachable)
                }
        }

        // Best effort: a failure here does not change the reading.
        try {
            refreshFunnelAddress()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the caller's coroutine still stops; only ordinary
            // failures of the funnel call are ignored.
            throw e
        } catch (e: Throwable) {
            // Ignored.
        }

        return reading(EntitlementVerdict.Served)
    }

    // The reading reports the stored entitlement, so an Unreachable verdict carries the last known
    // value unchanged.
    private suspend fun reading(verdict: EntitlementVerdict) =
        EntitlementReading(verdict, accounts.state.first().entitled)

    /**
     * Record the rejection: store the account as not entitled, remember the rejected token, raise
     * [needsSignIn], and reset the provider if the account was entitled before.
     */
    private suspend fun sessionRejected(token: String) {
        val wasEntitled = accounts.state.first().entitled
        accounts.saveEntitled(false)
        rejectedToken = token
        _needsSignIn.value = true
        if (wasEntitled) provider.reset()
    }

    private fun clearRejection() {
        rejectedToken = null
        _needsSignIn.value = false
    }

    /** Clock reading of the last due refresh, or null before the first one. */
    @Volatile
    private var lastDueRefreshAtMs: Long? = null

    /**
     * Re-check only if [REFRESH_INTERVAL_MS] has elapsed since the last *due* refresh. Returns null
     * when not due; otherwise performs exactly one [refresh] and returns its reading.
     */
    suspend fun refreshIfDue(): EntitlementReading? {
        val now = nowMs()
        val last = lastDueRefreshAtMs
        // With last = 0, a reading of 21_599_999 is not due and 21_600_000 is. A null last makes
        // the first call always due.
        if (last != null && now - last < REFRESH_INTERVAL_MS) return null
        // The timestamp is stored before calling refresh, so a refresh that throws or finds the
        // host unreachable still waits a full interval before the next due attempt.
        lastDueRefreshAtMs = now
        return refresh()
    }

    companion object {
        /** Minimum interval between due entitlement re-checks: 6h. */
        const val REFRESH_INTERVAL_MS = 6 * 60 * 60 * 1000L

        /**
         * Marked once; elapsed time since this mark is monotonic, so wall-clock changes do not
         * shift due checks.
         */
        private val MONOTONIC = TimeSource.Monotonic.markNow()
    }
}
