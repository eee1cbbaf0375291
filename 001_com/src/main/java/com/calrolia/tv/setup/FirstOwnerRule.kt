package com.calrolia.tv.setup

import com.calrolia.tv.source.BackendKind

/**
 * The pure rule: which join facts open the first-owner walk.
 *
 * No time passes in here: the caller runs its checks under the shared [CHECK_BUDGET_MS]
 * budget and hands over the collected facts.
 */
object FirstOwnerRule {

    /** The shared budget for the join checks, in milliseconds. */
    const val CHECK_BUDGET_MS: Long = 8_000L

    /** The walk applies only to a Jellyfin host. */
    fun appliesTo(kind: BackendKind): Boolean = kind == BackendKind.JELLYFIN

    /** Decide what the joined host changes about the walk. */
    fun decide(facts: JoinFacts): JoinVerdict {
        // A Calrolia server also reports JELLYFIN, so it is excluded here.
        val stockJellyfin = facts.backendKind == BackendKind.JELLYFIN && !facts.calroliaServer
        // Owner and awayIdentityExists are compared to literals, so an unknown (null) fact never
        // opens the walk.
        val firstOwner = stockJellyfin &&
            facts.owner == true &&
            facts.awayIdentityExists == false
        // The profile picker is offered only on a Calrolia server with more than one profile,
        // and never together with the first-owner walk.
        val offerPicker = if (!firstOwner) {
            when {
                // A missing profile count counts as zero, so no picker.
                facts.backendKind == BackendKind.JELLYFIN && facts.calroliaServer ->
                    (facts.profileCount ?: 0) > 1
                else -> false
            }
        } else {
            false
        }
        // Migration is offered only inside a first-owner setup, and only until answered.
        return JoinVerdict(
            firstOwnerSetup = firstOwner,
            askMigration = firstOwner && !facts.migrationAnswered,
            offerPicker = offerPicker,
        )
    }

    /**
     * Apply a verdict to the base walk: with no verdict or a first-owner setup the base is
     * kept as is; otherwise the Libraries and AwayFromHome steps are dropped, and Done is
     * kept only when the picker is offered.
     */
    fun walk(base: List<WizardStep>, verdict: JoinVerdict?): List<WizardStep> = when {
        // A missing verdict leaves the full base walk.
        verdict == null || verdict.firstOwnerSetup -> base
        else -> base.filter {
            when (it) {
                // For example, a stock Jellyfin non-owner keeps neither step, and also loses Done.
                WizardStep.Libraries, WizardStep.AwayFromHome -> false
                WizardStep.Done -> verdict.offerPicker
                else -> true
            }
        }
    }
}
