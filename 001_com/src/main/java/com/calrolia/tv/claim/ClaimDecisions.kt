package com.calrolia.tv.claim

/**
 * The pure policy that turns claim facts into the step the screen shows.
 *
 * Pure functions over data classes, so a JVM unit test can pin every branch.
 */
object ClaimDecisions {

    /**
     * Why this device may not start. Checked in order: server ownership, being on the
     * home network, then having a Calrolia account session. `null` when all of them pass.
     */
    fun precheck(p: ClaimPreconditions): ClaimStep.CannotStart? = when {
        // The first failing check wins. A non-owner who is also away and signed out sees only the
        // ownership block.
        !p.isAdministrator -> ClaimStep.CannotStart(
            ClaimBlock.NOT_ADMINISTRATOR,
            headline = ClaimCopy.BLOCK_ADMIN_HEADLINE,
            body = ClaimCopy.BLOCK_ADMIN_BODY,
        )
        !p.atHome -> ClaimStep.CannotStart(
            ClaimBlock.NOT_AT_HOME,
            headline = ClaimCopy.BLOCK_AWAY_HEADLINE,
            body = ClaimCopy.BLOCK_AWAY_BODY,
        )
        !p.hasAccountSession -> ClaimStep.CannotStart(
            ClaimBlock.NO_ACCOUNT,
            headline = ClaimCopy.BLOCK_ACCOUNT_HEADLINE,
            body = ClaimCopy.BLOCK_ACCOUNT_BODY,
        )
        else -> null
    }

    /**
     * Turn whatever came back into the screen's next step.
     *
     * For a successful or already-claimed outcome the server's own non-blank sentence is
     * shown; the stock copy is the fallback for when it said nothing.
     */
    fun stepFor(attempt: ClaimAttempt): ClaimStep {
        // Whitespace-only detail counts as none, so "  " gives the stock fallback rather than an
        // empty sentence.
        val serverSaid = attempt.detail?.trim()?.takeIf { it.isNotEmpty() }
        // There is no else branch, so a new ClaimOutcome value fails to compile until it gets a
        // step here.
        return when (attempt.outcome) {
            // Success and already-claimed show the server's sentence in place of stock copy.
            // Failures keep the stock copy and carry the detail alongside.
            ClaimOutcome.CLAIMED -> ClaimStep.Connected(serverSaid ?: ClaimCopy.CONNECTED_FALLBACK)
            ClaimOutcome.ALREADY_CLAIMED -> ClaimStep.OfferReplace(serverSaid ?: ClaimCopy.ALREADY_FALLBACK)
            ClaimOutcome.BAD_CODE -> failed(
                attempt, headline = ClaimCopy.BAD_CODE_HEADLINE, whatToDo = ClaimCopy.BAD_CODE_DO, canTryAgain = true,
            )
            ClaimOutcome.REFUSED -> failed(
                attempt, headline = ClaimCopy.REFUSED_HEADLINE, whatToDo = ClaimCopy.REFUSED_DO, canTryAgain = true,
            )
            ClaimOutcome.BUSY -> failed(
                attempt, headline = ClaimCopy.BUSY_HEADLINE, whatToDo = ClaimCopy.BUSY_DO, canTryAgain = true,
            )
            // This one is not retryable, and the copy sends the user to the server's settings
            // instead.
            ClaimOutcome.NOT_CONFIGURED -> failed(
                attempt, headline = ClaimCopy.NOT_CONFIGURED_HEADLINE, whatToDo = ClaimCopy.NOT_CONFIGURED_DO,
                canTryAgain = false,
            )
            ClaimOutcome.RATE_LIMITED -> failed(
                attempt, headline = ClaimCopy.RATE_LIMITED_HEADLINE, whatToDo = ClaimCopy.RATE_LIMITED_DO,
                canTryAgain = true,
            )
            ClaimOutcome.OFFLINE -> failed(
                attempt, headline = ClaimCopy.OFFLINE_HEADLINE, whatToDo = ClaimCopy.OFFLINE_DO, canTryAgain = true,
            )
            ClaimOutcome.UNAVAILABLE -> failed(
                attempt, headline = ClaimCopy.UNAVAILABLE_HEADLINE, whatToDo = ClaimCopy.UNAVAILABLE_DO,
                canTryAgain = true,
            )
            // This is the only destructive failure. The copy says the code is spent, yet retry
            // stays on because it starts over with a new code.
            ClaimOutcome.UNWRITABLE -> failed(
                attempt, headline = ClaimCopy.UNWRITABLE_HEADLINE, whatToDo = ClaimCopy.UNWRITABLE_DO,
                canTryAgain = true, destructive = true,
            )
            // These two reuse the precheck copy, so a server-side refusal reads the same as the
            // local block, with no retry.
            ClaimOutcome.FORBIDDEN -> failed(
                attempt, headline = ClaimCopy.BLOCK_ADMIN_HEADLINE, whatToDo = ClaimCopy.BLOCK_ADMIN_BODY,
                canTryAgain = false,
            )
            ClaimOutcome.NOT_ON_YOUR_NETWORK -> failed(
                attempt, headline = ClaimCopy.BLOCK_AWAY_HEADLINE, whatToDo = ClaimCopy.BLOCK_AWAY_BODY,
                canTryAgain = false,
            )
            // This one also has no retry, and the copy asks for a fresh sign-in from Settings
            // first.
            ClaimOutcome.UNAUTHORIZED -> failed(
                attempt, headline = ClaimCopy.UNAUTHORIZED_HEADLINE, whatToDo = ClaimCopy.UNAUTHORIZED_DO,
                canTryAgain = false,
            )
            ClaimOutcome.UNREACHABLE -> failed(
                attempt, headline = ClaimCopy.UNREACHABLE_HEADLINE, whatToDo = ClaimCopy.UNREACHABLE_DO,
                canTryAgain = true,
            )
            ClaimOutcome.NO_CODE -> failed(
                attempt, headline = ClaimCopy.NO_CODE_HEADLINE, whatToDo = ClaimCopy.NO_CODE_DO, canTryAgain = true,
            )
        }
    }

    /**
     * Build the failure step from the copy [stepFor] chose, carrying along the server's
     * own non-blank detail if it sent one.
     */
    private fun failed(
        attempt: ClaimAttempt,
        headline: String,
        whatToDo: String,
        canTryAgain: Boolean,
        destructive: Boolean = false,
    ): ClaimStep.Failed = ClaimStep.Failed(
        outcome = attempt.outcome,
        headline = headline,
        detail = attempt.detail?.trim()?.takeIf { it.isNotEmpty() },
        whatToDo = whatToDo,
        canTryAgain = canTryAgain,
        destructive = destructive,
    )
}
