package com.calrolia.tv.setup

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CancellationException

/**
 * The NAS-setup session's state. The next screen is decided by the pure
 * [nasSetupStep].
 *
 * [propose] asks the companion for a plan and [claim] redeems it. The
 * compose host renders the state and edits the folder paths.
 */
@Stable
class NasSetupState(initialDockerRoot: String = "") {
    var active by mutableStateOf(false)

    /** The token the companion issued on a successful claim. */
    var claimToken by mutableStateOf<String?>(null)

    var pasted by mutableStateOf(false)

    var dockerRoot by mutableStateOf(initialDockerRoot)
    var mediaPath by mutableStateOf("")

    var passGraphicsDevice by mutableStateOf(true)

    /** The Jellyfin admin user name forwarded to the companion. */
    var adminUser by mutableStateOf("")

    /** The companion's last status reading; null until one lands. */
    var status by mutableStateOf<CompanionStatus?>(null)

    /** True while a claim is in flight. */
    var claiming by mutableStateOf(false)

    /** Why the last companion call failed; null when it did not. */
    var problem by mutableStateOf<String?>(null)

    /** The companion refused the claim as already claimed. */
    var refusedAsClaimed by mutableStateOf(false)

    var timedOut by mutableStateOf(false)

    var pollAttempt by mutableStateOf(0)

    /** True while the companion's planning pass is in flight; read-only from the UI. */
    var planning by mutableStateOf(false)
        /**
         * Written only by propose and forgetPlan, which keep the attempt ordering.
         */
        private set

    /** The companion's last proposal, for the Confirm screen. */
    var plan by mutableStateOf<CompanionPlan?>(null)
        private set

    /**
     * Bumped on every start ([propose], [forgetPlan]). A pass answers only if
     * no newer start began after it.
     */
    private var planAttempt = 0

    /**
     * The step to render right now. An in-flight claim is passed along, so
     * the step can show [NasSetupStep.Claiming] before [claimToken] is set.
     */
    val step: NasSetupStep
        get() = nasSetupStep(
            status,
            claiming,
            pasted,
            claimToken,
            refusedAsClaimed,
            planning,
            plan,
        )

    /** True when the companion reports Jellyfin's startup wizard as not yet completed. */
    val buildsServer: Boolean
        get() = status?.startupWizardCompleted == false

    /** True on a server-building take with no folder typed yet. */
    val needsMediaFolder: Boolean
        get() = buildsServer && mediaPath.isBlank()

    /**
     * Ask the companion's planning service for a plan. Stores the plan on
     * success; records the refusal or unreachability in [problem] otherwise.
     * No-ops while a plan or a claim is in flight. Publishes
     * [planning]/[plan]/[problem] directly and also returns the result.
     */
    suspend fun propose(
        lan: CompanionLan,
        companionUrl: String,
        jellyfinUrl: String,
        adminPassword: String,
    ): NasPlanResult? {
        // Returning null tells the caller no call was made.
        if (planning || claiming) return null
        // Capture this start's number so the answer can be matched against starts made after it.
        planAttempt += 1
        val attempt = planAttempt
        // Clear stale output first so Confirm never shows an old plan or error while this pass
        // runs.
        problem = null
        plan = null
        planning = true
        // Prefer the server URL the companion reported; the media folder is "/media".
        val result = lan.plan(
            baseUrl = companionUrl,
            jellyfinUrl = status?.serverUrl ?: jellyfinUrl,
            adminUser = adminUser.trim(),
            adminPassword = adminPassword,
            mediaRoot = "/media",
            null,
            null,
            allowConfiguredServer = status?.startupWizardCompleted == true,
        )
        // A newer start superseded this pass; it owns the screen and the flag.
        if (attempt != planAttempt) return result
        // Only the newest pass reaches here, so a superseded pass never clears the flag or
        // overwrites the plan a newer start owns.
        planning = false
        when (result) {
            is NasPlanResult.Planned -> plan = result.plan
            is NasPlanResult.Refused -> problem = result.why
            is NasPlanResult.Unreachable -> problem = result.why
        }
        return result
    }

    /**
     * Drop the proposal so another tap plans again, and make a pass still in
     * flight discard its answer.
     */
    fun forgetPlan() {
        // Bumping the counter makes any pass still in flight fail its attempt check and drop its
        // answer. Planning is cleared here because that pass will no longer clear it.
        planAttempt += 1
        planning = false
        plan = null
    }

    /**
     * Redeem the approved plan; on success [claimToken] is set and the
     * status is refreshed. Re-entrant calls no-op. Failures land in [problem].
     */
    suspend fun claim(
        lan: CompanionLan,
        companionUrl: String,
        jellyfinUrl: String,
        adminPassword: String,
        claimCode: suspend () -> String?,
        reachableLibraries: Set<String> = emptySet(),
    ): NasClaimResult? {
        if (claiming) return null
        problem = null
        refusedAsClaimed = false
        claiming = true
        // A companion that doesn't accept a claim code can't be claimed; stop here.
        status?.let { companionStatus ->
            if (!companionStatus.acceptsClaimCode) {
                // Every early return resets claiming; otherwise step would stay on Claiming.
                claiming = false
                problem = NasSetupCopy.companionTooOld(companionStatus.version)
                return null
            }
        }
        // A code provider that throws is treated the same as one that returns null or blank.
        val freshCode = runCatching { claimCode() }.getOrNull()
        if (freshCode.isNullOrBlank()) {
            claiming = false
            problem =
                "Calrolia needs you signed in on this device before it can set up a server. Sign in, then come back here."
            return null
        }
        // Approve exactly the plan shown, by its fingerprint.
        val approved = plan
        when (
            val result = try {
                lan.claim(
                    baseUrl = companionUrl,
                    claimCode = freshCode,
                    jellyfinUrl = status?.serverUrl ?: jellyfinUrl,
                    adminUser = adminUser.trim(),
                    adminPassword = adminPassword,
                    reachableLibraries = reachableLibraries,
                    allowConfiguredServer = status?.startupWizardCompleted == true,
                    bringUp = approved?.let {
                        NasBringUp(
                            planFingerprint = it.planFingerprint,
                            mediaRoot = "/media",
                            null,
                            null,
                        )
                    },
                )
            } catch (e: CancellationException) {
                // Leaving the step mid-claim must not leave claiming set, or no claim could run again.
                claiming = false
                throw e
            }
        ) {
            is NasClaimResult.Refused -> {
                claiming = false
                problem = result.why
                // Only this code sets the flag. Other refusals leave it false, as reset at the
                // start.
                refusedAsClaimed = result.code == "already_claimed"
                return result
            }
            is NasClaimResult.Unreachable -> {
                claiming = false
                problem = result.why
                return result
            }
            is NasClaimResult.Claimed -> {
                // The token is set before claiming is cleared, so step moves from Claiming
                // straight to the claimed state.
                claimToken = result.claimToken
                claiming = false
                // Clear the plan once it has been redeemed, so that same plan is not approved
                // again.
                plan = null
                // Seed the status now rather than wait for the first poll;
                // keep the old reading if this one fails.
                status = lan.status(companionUrl, result.claimToken) ?: status
                return result
            }
        }
    }

    /**
     * Step back one screen inside the flow. Returns false when there is no
     * inner screen left to go back to: the caller then exits the flow.
     *
     * - Claiming handles back itself; the press is consumed.
     * - Confirm and Planning drop the proposal so another tap plans again.
     * - Waiting and Ready reset the local progress; the companion is left alone.
     */
    fun back(): Boolean = when {
        // Checked before claimToken so a press during an in-flight claim is always consumed and
        // never exits.
        step == NasSetupStep.Claiming -> true
        // After a successful claim, back leaves the flow.
        claimToken != null -> false
        // forgetPlan also makes a pass still in flight discard its result.
        step == NasSetupStep.Confirm || step == NasSetupStep.Planning -> {
            forgetPlan()
            problem = null
            true
        }
        step == NasSetupStep.Waiting || step == NasSetupStep.Ready -> {
            pasted = false
            // Clearing status also clears buildsServer, so it must be read again before planning.
            status = null
            timedOut = false
            problem = null
            refusedAsClaimed = false
            true
        }
        else -> false
    }

    /**
     * Steps back inside the flow, or calls [exit] when there is nothing left
     * to step back to.
     */
    fun stepBack(exit: () -> Unit) {
        if (!back()) {
            exit()
        }
    }
}
