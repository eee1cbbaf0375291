package com.calrolia.tv.setup

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * What is known about the watch-from-anywhere step while it runs.
 */
class AnywhereState {
    var active by mutableStateOf(false)
    var answered by mutableStateOf(false)
    var started by mutableStateOf(false)
    var pasted by mutableStateOf(false)
    var status by mutableStateOf<CompanionStatus?>(null)
    var companionUrl by mutableStateOf<String?>(null)
    var timedOut by mutableStateOf(false)
    var handoffLink by mutableStateOf<String?>(null)

    /** The sign-in it brought home; its token and user id go along with the claim. */
    var admin by mutableStateOf<ServerAdminCredential?>(null)

    /** Whether a claim is in flight. */
    var claiming by mutableStateOf(false)

    /** How many times the claim has been attempted. claim() refuses to run again while it is above zero. */
    var claimAttempts by mutableStateOf(0)

    /** Why the claim could not go ahead, for the person to read. */
    var claimProblem by mutableStateOf<String?>(null)
    var librariesProblem by mutableStateOf<String?>(null)

    /** How many times "look again" has been asked; bumped by retryClaim(). */
    var lookAgain by mutableStateOf(0)

    /** The claim token that came back, held until finish(). */
    var claimToken by mutableStateOf<String?>(null)

    /** What back() asks; answers false until something else is wired in. */
    var onBack: () -> Boolean = { false }

    fun back() = onBack()

    /** Clears the claim's outcome and bumps lookAgain so that a fresh look is taken. */
    fun retryClaim() {
        claimProblem = null
        claimAttempts = 0
        // With status cleared, claim() returns null until a fresh status is set.
        status = null
        timedOut = false
        lookAgain++
    }

    /** Drops the held sign-in and claim token and marks the step answered. */
    fun finish() {
        admin = null
        claimToken = null
        answered = true
    }

    /** Claims the server through the companion, once. Returns null when there is nothing to claim or it cannot be tried. */
    suspend fun claim(lan: CompanionLan, companionUrl: String, serverUrl: String, claimCode: (suspend () -> String?)?): NasClaimResult? {
        // At most one attempt per look; retryClaim() resets the count.
        if (claiming || claimAttempts > 0) return null
        val seen = status ?: return null
        // Already claimed: nothing left to hand over.
        if (seen.claimed) return null
        // A companion too old for the claim route cannot take a code at all.
        if (!seen.acceptsClaimCode) {
            claimProblem = NasSetupCopy.companionTooOld(seen.version)
            return null
        }
        // A setup code is only asked for when the companion will use it; a failure to get one counts as none.
        val setupCode = if (seen.mintsOwnClaimCode) runCatching { claimCode?.invoke() }.getOrNull() else null
        // Stops here without counting an attempt, so claim() may run again once a setup code can
        // be had.
        if (seen.mintsOwnClaimCode && setupCode.isNullOrBlank()) {
            claimProblem = "Sign in to Calrolia on this device and look again - this part needs a setup code, and Calrolia can only make one while you are signed in."
            return null
        }
        // Set before the suspending call, so a second claim() made meanwhile stops at the guard
        // above.
        claiming = true
        claimAttempts++
        claimProblem = null
        val credential = admin
        val result = try {
            lan.claim(
                companionUrl,
                setupCode,
                seen.serverUrl ?: serverUrl,
                "",
                "",
                credential?.accessToken,
                credential?.userId,
                emptySet(),
                seen.startupWizardCompleted == true,
                null
            )
        } finally {
            claiming = false
        }
        // claimAttempts stays above zero whatever the outcome, so only retryClaim() lets this
        // instance claim again.
        when (result) {
            is NasClaimResult.Claimed -> {
                claimToken = result.claimToken
                // Looks again using the new token; if that look fails, the earlier status is kept.
                status = lan.status(companionUrl, result.claimToken) ?: status
            }
            is NasClaimResult.Refused -> claimProblem = result.why
            is NasClaimResult.Unreachable -> claimProblem = result.why
        }
        return result
    }

    /** Where anywhere-access stands, as far as this device is concerned. */
    fun step(television: Boolean): AnywhereStep = anywhereStep(status, pasted, started, television)

    /** Back, when this step is what is on screen. Returns true when the press undid something here. */
    fun backFrom(television: Boolean) = when (step(television)) {
        AnywhereStep.Offer -> false
        // Undo starting it.
        AnywhereStep.Handoff,
        AnywhereStep.Paste -> {
            // Clearing started moves the step back toward Offer.
            started = false
            true
        }
        // Nothing here is undone from these steps, so the press is reported as unhandled.
        AnywhereStep.Waiting,
        AnywhereStep.Login,
        AnywhereStep.FunnelEnable,
        AnywhereStep.Done -> false
    }
}
