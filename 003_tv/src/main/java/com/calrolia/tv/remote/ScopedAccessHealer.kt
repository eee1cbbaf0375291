package com.calrolia.tv.remote

import com.calrolia.tv.data.AppPrefs
import com.calrolia.tv.source.RemoteAccessVerifier
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The client half of the scoped re-issue handshake: ask the control plane for a fresh scoped
 * Jellyfin credential, collect it, verify and persist it, and only then acknowledge.
 *
 * Two durable markers live in [AppPrefs]:
 *  - the attempt counter: every successful ask spends one attempt, and once [maxAttempts] asks
 *    have gone without a completed heal the healer stops asking and reports `Stranded` with the
 *    repair copy. A completed heal or [forget] clears it.
 *  - the pending-since marker: once an ask has landed, the time it was first made is kept, so a
 *    wait that spans a restart keeps its original start time.
 */
class ScopedAccessHealer(
    private val control: ControlPlaneClient,
    private val accounts: AccountStore,
    private val verifier: RemoteAccessVerifier,
    private val prefs: AppPrefs,
    /** Run after a successful [healNow], once the new credential is in place. */
    private val resetSessions: suspend () -> Unit = {},
    private val now: () -> Long = { System.currentTimeMillis() },
    /** Asks tolerated without a completed heal before the healer stops asking. */
    private val maxAttempts: Int = 4,
    private val pollAttempts: Int = DEFAULT_POLL_ATTEMPTS,
    private val pollDelayMs: Long = DEFAULT_POLL_DELAY_MS,
) {
    private val _state = MutableStateFlow<HealState>(HealState.Idle)
    val state: StateFlow<HealState> = _state.asStateFlow()

    // Serialises heal and healNow so two handshakes never interleave their counter and marker
    // updates; forget does not take it.
    private val gate = Mutex()

    /**
     * One handshake attempt. Returns true only once a verified replacement is persisted.
     */
    suspend fun heal(): Boolean = attempt(resetAfter = false)

    /**
     * Same handshake as [heal]; on a verified win [resetSessions] is additionally run.
     */
    suspend fun healNow(): Boolean = attempt(resetAfter = true)

    /**
     * Clears the pending-ask marker and the attempt counter and returns to the idle state.
     */
    suspend fun forget() {
        prefs.saveReissuePendingSince(null)
        prefs.saveReissueAttempts(0)
        _state.value = HealState.Idle
    }

    /** One handshake, under the gate: the attempt-budget check, the ask, the bounded collect
     *  poll, the verify, and the ack after the save. */
    private suspend fun attempt(resetAfter: Boolean): Boolean = gate.withLock {
        // Without a session token nothing is asked and no attempt is spent.
        val token = accounts.sessionToken()
            ?: run {
                _state.value = HealState.Idle
                return@withLock false
            }

        // The exhaustion breaker. Past the attempt budget the healer stops asking.
        if (prefs.reissueAttempts() >= maxAttempts) {
            _state.value = HealState.Stranded(REPAIR_COPY)
            return@withLock false
        }

        val reason = reasonFor()

        val result = control.requestReissue(token, reason = reason)
        // A refused ask spends no attempt and records no pending time.
        if (result is CpResult.Error) return@withLock refuse(result)

        // Count the ask and keep the time the pending ask began, if one was already recorded.
        prefs.saveReissueAttempts(prefs.reissueAttempts() + 1)
        // Reuse the stored start time when one exists, so repeat asks and restarts keep reporting
        // the first ask's time; the marker is written only when it is absent.
        val askedAt = prefs.reissuePendingSince() ?: now().also { prefs.saveReissuePendingSince(it) }
        _state.value = HealState.Asked(askedAt)

        // Poll a few times for a collectable bundle before settling for the asked state.
        var bundle = collect(token) ?: return@withLock waiting(askedAt)
        // Once the bundle is collectable, the remaining iterations return at once, with no delay
        // or collect. With the defaults that is at most 4 collects and 3 × 700 ms = 2100 ms of
        // waiting.
        repeat(pollAttempts) {
            if (bundle.collectable) return@repeat
            delay(pollDelayMs)
            bundle = collect(token) ?: return@withLock waiting(askedAt)
        }
        if (!bundle.collectable) return@withLock waiting(askedAt)

        // Any missing piece of the bundle keeps the ask pending with its original start time
        // rather than failing it.
        val home = bundle.homeServer ?: return@withLock waiting(askedAt)
        val hostname = home.funnelHostname ?: return@withLock waiting(askedAt)
        val scoped = bundle.scopedJellyfin ?: return@withLock waiting(askedAt)
        val credential = scoped.token ?: return@withLock waiting(askedAt)
        // A verifier failure counts as "not verified"; cancellation still propagates.
        val verified = try {
            verifier.verifyAndSaveRemoteAccess(hostname, credential, scoped.userId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            false
        }
        // The attempt stays spent and the pending marker stays set, so the next trigger resumes
        // the same wait.
        if (!verified) {
            _state.value = HealState.Asked(askedAt)
            return@withLock false
        }

        // Only now — persisted AND verified — acknowledge. A failed ack does not undo the heal.
        try {
            // Sent only after the credential is verified and saved; any non-cancellation failure
            // here is ignored and the heal still completes.
            control.acknowledgeReissue(token)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
        }
        // Both markers are cleared only on a verified heal.
        prefs.saveReissuePendingSince(null)
        prefs.saveReissueAttempts(0)
        _state.value = HealState.Healed
        // Runs while the gate is still held, so another handshake waits for it.
        if (resetAfter) resetSessions()
        return@withLock true
    }

    /** Poll once for the in-flight bundle. On an error, report sign-in or entitlement states
     *  where they apply and return null. */
    private suspend fun collect(token: String): ReissueBundle? = when (val r = control.collectReissue(token)) {
        is CpResult.Ok -> r.value
        is CpResult.Error -> {
            if (r.isDefinitiveAuthFailure()) {
                yieldToSignIn()
            } else if (r.code == "not_entitled") {
                _state.value = HealState.NotEntitled
            }
            null
        }
    }

    /**
     * A refused ask. Definitive auth failures go to sign-in, a missing entitlement is reported as
     * such, and the control plane's ask limit clears the pending marker and leaves a terminal
     * repair instruction. Anything else is simply reported as a failed attempt.
     */
    private suspend fun refuse(error: CpResult.Error): Boolean {
        if (error.isDefinitiveAuthFailure()) {
            yieldToSignIn()
            return false
        }
        if (error.code == "not_entitled") {
            _state.value = HealState.NotEntitled
            return false
        }
        // Only the pending marker is cleared here; the attempt counter keeps its value.
        if (error.code == "reissue_request_limit_reached") {
            prefs.saveReissuePendingSince(null)
            _state.value = HealState.Stranded(error.message.ifBlank { REPAIR_COPY })
        }
        return false
    }

    /** A definitive auth failure needs the normal account sign-in flow. */
    private fun yieldToSignIn() {
        _state.value = HealState.NeedsSignIn
    }

    /** Report a resumable wait on the ask made at [askedAt]. */
    private fun waiting(askedAt: Long): Boolean {
        _state.value = HealState.Asked(askedAt)
        return false
    }

    /** "orphaned" when no local remote-access record can be read, otherwise "revoked". */
    private suspend fun reasonFor(): String =
        if (runCatching { prefs.remoteAccess() }.getOrNull() == null) {
            "orphaned"
        } else {
            "revoked"
        }

    companion object {
        /** The re-pair instruction shown once the healer has stopped asking. */
        private const val REPAIR_COPY =
            "Watch-from-anywhere access for this device was reset on the computer at home. " +
                "Ask for a new pairing code and pair this device again."

        /** Poll count, and the delay between polls, before giving up for this trigger. */
        const val DEFAULT_POLL_ATTEMPTS = 3
        const val DEFAULT_POLL_DELAY_MS = 700L
    }
}
