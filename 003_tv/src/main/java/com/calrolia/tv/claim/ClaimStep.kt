package com.calrolia.tv.claim

/**
 * The steps of a claim as the screen shows them, kept apart from the screen so that which step we
 * are in is a fact the code can hold.
 */
sealed interface ClaimStep {

    /**
     * Nothing is happening.
     */
    data object Idle : ClaimStep

    /**
     * A claim cannot begin. `block` says why; `headline` and `body` are what the screen shows.
     */
    data class CannotStart(
        val block: ClaimBlock,
        val headline: String,
        val body: String,
    ) : ClaimStep

    /**
     * A claim is in flight. `line` is what is happening right now.
     */
    data class Working(
        val line: String,
    ) : ClaimStep

    /**
     * Bound. `detail` describes what was linked.
     */
    data class Connected(
        val detail: String,
    ) : ClaimStep

    /**
     * Replacing the existing claim is offered.
     */
    data class OfferReplace(
        val detail: String,
    ) : ClaimStep

    /**
     * The claim did not succeed.
     */
    data class Failed(
        val outcome: ClaimOutcome,
        val headline: String,
        val detail: String?,
        val whatToDo: String,
        val canTryAgain: Boolean,
        val destructive: Boolean = false,
    ) : ClaimStep
}
