package com.calrolia.tv.claim

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.coroutines.cancellation.CancellationException

/**
 * The claim dialog's behaviour, with its side effects injected so the UI stays
 * a thin reader of [step] and the policy stays unit-testable. The state it
 * mutates is a Compose-observable `mutableState`.
 *
 * One [connect] call runs the whole attempt — mint a code if there isn't one
 * held, then redeem it — and lands on exactly one [ClaimStep]. The mapping is
 * entirely [ClaimDecisions.stepFor]'s; [connect] only sequences the calls and
 * decides whether to retain or discard the code.
 *
 * The code is never persisted. It lives in RAM only, and is discarded as soon
 * as the outcome's code-survival rule says so.
 */
class ClaimFlow(
    /** Snapshot of the env right now — re-read on every connect, it can change. */
    private val preconditions: () -> ClaimPreconditions,
    /** Mint a one-time claim code. A throw other than a cancellation, or a blank code, is
     *  treated as [ClaimOutcome.NO_CODE] here. */
    private val mint: suspend () -> String,
    /** Redeem [code] — the only thing that carries it over the network. */
    private val post: suspend (code: String, replace: Boolean) -> ClaimAttempt,
    /** Called after a redemption attempt settles (redeemed or failed) — the cue
     *  to refresh the claim-status read and the trust-list count. Not called
     *  when a precheck gates the attempt or no code could be minted. */
    private val onSettled: suspend () -> Unit = {},
) {
    var step: ClaimStep by mutableStateOf(ClaimStep.Idle)
        private set

    /** The held one-time code — RAM only. Set once [connect] has a code to
     *  redeem, cleared when its outcome's [ClaimOutcome.codeSurvives] rule says
     *  so, never persisted. */
    private var held: String? = null

    val busy: Boolean get() = step is ClaimStep.Working

    /**
     * Work the claim dialog through to a single step: reuse the held code or
     * mint a new one, then redeem it. Does nothing while already busy.
     */
    suspend fun connect(replace: Boolean = false) {
        // A second call while a step is Working returns at once, so two attempts never share the
        // held code.
        if (busy) return
        // A gated precheck ends the call before any mint, leaving any held code as it was.
        ClaimDecisions.precheck(preconditions())?.let {
            step = it
            return
        }

        // The code is handed from the mint step to the redeem step in this
        // call and only kept beyond it in [held].
        var code: String? = held
        // Only a code kept after an ALREADY_CLAIMED, BUSY or NOT_CONFIGURED outcome reaches here;
        // it is posted again without minting.
        if (code == null) {
            step = ClaimStep.Working("Getting your server a setup code...")
            code = try {
                mint()
            } catch (e: CancellationException) {
                throw e
            } catch (_: Throwable) {
                null
            }?.trim()?.takeIf { it.isNotEmpty() }
        }
        // A failed or blank mint ends here without a POST, so onSettled is not called.
        if (code == null) {
            held = null
            step = ClaimDecisions.stepFor(ClaimAttempt(ClaimOutcome.NO_CODE))
            return
        }
        held = code

        step = ClaimStep.Working("Setting your server up...")
        val attempt = try {
            post(code, replace)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Throwable) {
            ClaimAttempt(ClaimOutcome.UNREACHABLE)
        }
        // Only an outcome whose code survives keeps it for a later connect.
        if (!attempt.outcome.codeSurvives) held = null
        step = ClaimDecisions.stepFor(attempt)

        // A failing refresh is swallowed, so the step already shown stands.
        runCatching { onSettled() }
    }

    /** Drops the held code and returns the dialog to [ClaimStep.Idle]. */
    fun dismiss() {
        held = null
        step = ClaimStep.Idle
    }
}
