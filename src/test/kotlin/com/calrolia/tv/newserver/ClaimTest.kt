package com.calrolia.tv.newserver

import com.calrolia.tv.claim.ClaimAttempt
import com.calrolia.tv.claim.ClaimBlock
import com.calrolia.tv.claim.ClaimDecisions
import com.calrolia.tv.claim.ClaimOutcome
import com.calrolia.tv.claim.ClaimPreconditions
import com.calrolia.tv.claim.ClaimRead
import com.calrolia.tv.claim.ClaimSession
import com.calrolia.tv.claim.ClaimStep
import com.calrolia.tv.openPrefs
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Claiming a server: the session's refusal without a connection, and the decisions the claim screen rests on. */
class ClaimTest {
    @Test
    fun withoutAStoredConnectionTheSessionRefusesAndSendsNoCode() = runBlocking {
        val session = ClaimSession(openPrefs(Files.createTempDirectory("calrolia-config").toFile()))
        assertEquals(ClaimRead(refusal = ClaimOutcome.UNAUTHORIZED), session.read())
        assertEquals(ClaimOutcome.UNAUTHORIZED, session.claim("ABCD-1234", replace = false).outcome)
    }

    @Test
    fun theFirstFailingPreconditionWinsAndEachOutcomeGetsItsStep() {
        assertEquals(ClaimBlock.NOT_ADMINISTRATOR, ClaimDecisions.precheck(ClaimPreconditions(false, false, false))?.block)
        assertEquals(ClaimBlock.NOT_AT_HOME, ClaimDecisions.precheck(ClaimPreconditions(true, false, false))?.block)
        assertEquals(ClaimBlock.NO_ACCOUNT, ClaimDecisions.precheck(ClaimPreconditions(true, true, false))?.block)
        assertNull(ClaimDecisions.precheck(ClaimPreconditions(true, true, true)))

        assertEquals(ClaimStep.Connected("Connected to Den."), ClaimDecisions.stepFor(ClaimAttempt(ClaimOutcome.CLAIMED, detail = " Connected to Den. ")))
        assertIs<ClaimStep.OfferReplace>(ClaimDecisions.stepFor(ClaimAttempt(ClaimOutcome.ALREADY_CLAIMED, detail = "  ")))
        val spent = assertIs<ClaimStep.Failed>(ClaimDecisions.stepFor(ClaimAttempt(ClaimOutcome.UNWRITABLE, detail = "disk full")))
        assertTrue(spent.destructive && spent.canTryAgain)
        assertEquals("disk full", spent.detail)
        assertFalse(assertIs<ClaimStep.Failed>(ClaimDecisions.stepFor(ClaimAttempt(ClaimOutcome.NOT_CONFIGURED))).canTryAgain)
        assertFalse(assertIs<ClaimStep.Failed>(ClaimDecisions.stepFor(ClaimAttempt(ClaimOutcome.UNAUTHORIZED))).canTryAgain)
    }
}
