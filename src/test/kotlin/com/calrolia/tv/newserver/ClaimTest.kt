/*
 * Covers claiming a Jellyfin server for a signed-in account, both end to end and in its decision
 * rules. The first test runs ClaimFlow instances against a local Jellyfin server and control
 * plane. A code is minted for an account, sent with an admin token, and the server's claim state
 * is read back with ClaimClient.read. The second test shows ClaimSession refusing without a stored
 * connection. The third checks ClaimDecisions alone: which precondition blocks first, and which
 * ClaimStep each ClaimOutcome becomes.
 */
package com.calrolia.tv.newserver

import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import com.calrolia.stubs.controlplane.ControlPlaneStandIn
import com.calrolia.stubs.jellyfin.JellyfinStandIn
import com.calrolia.stubs.jellyfin.makeSampleMedia
import com.calrolia.tv.claim.ClaimAttempt
import com.calrolia.tv.claim.ClaimBlock
import com.calrolia.tv.claim.ClaimClient
import com.calrolia.tv.claim.ClaimFlow
import com.calrolia.tv.claim.ClaimDecisions
import com.calrolia.tv.claim.ClaimOutcome
import com.calrolia.tv.claim.ClaimPreconditions
import com.calrolia.tv.claim.ClaimRead
import com.calrolia.tv.claim.ClaimSession
import com.calrolia.tv.claim.ClaimStep
import com.calrolia.tv.openPrefs
import com.calrolia.tv.remote.AccountStore
import com.calrolia.tv.remote.CalroliaAccount
import com.calrolia.tv.remote.ControlPlaneClient
import com.calrolia.tv.remote.mintCompanionClaimCode
import java.io.File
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
    fun theAdminClaimsTheServerForTheSignedInAccountAndAnotherAccountMustReplaceTheClaim(): Unit = runBlocking {
        // Each run gets fresh sample media in a temporary directory, and use closes both servers
        // afterwards.
        val media = Files.createTempDirectory("calrolia-media").toFile().also { makeSampleMedia(it) }
        JellyfinStandIn.start(media).use { server ->
            ControlPlaneStandIn.start(log = {}).use { cp ->
                server.controlPlaneUrl = cp.baseUrl
                val control = ControlPlaneClient(cp.baseUrl)
                // One token for alice serves every flow; what differs between flows is the
                // account, not the Jellyfin user.
                val token = server.issueToken("alice")
                val client = ClaimClient()
                // All preconditions pass. The code is minted for store's account, or empty when
                // there is none, and the claim goes to the server with that code and the replace
                // flag.
                fun flowFor(store: AccountStore) = ClaimFlow(
                    { ClaimPreconditions(true, true, true) },
                    { mintCompanionClaimCode(control, store).orEmpty() },
                    { code, replace -> client.claim(server.baseUrl, token, code, replace) },
                )
                // Gives each account its own store file and signs it in by verifying with the code
                // the control plane recorded as sent.
                suspend fun signedIn(email: String) = AccountStore(PreferenceDataStoreFactory.create { File(Files.createTempDirectory("account").toFile(), "a.preferences_pb") })
                    .also { store -> CalroliaAccount(control, store, "PC").run { requestCode(email); verify(email, cp.sentCode(email)!!) } }

                // No account signed in: no code, so nothing is sent.
                val none = AccountStore(PreferenceDataStoreFactory.create { File(Files.createTempDirectory("account").toFile(), "a.preferences_pb") })
                // With no account the code is empty, so connect ends in Failed and the server
                // stays unclaimed.
                flowFor(none).apply { connect() }.also { assertIs<ClaimStep.Failed>(it.step) }
                assertFalse(client.read(server.baseUrl, token).state!!.claimed)

                // The first account's claim succeeds, and the Connected step names the server.
                flowFor(signedIn("home@example.com")).apply { connect() }.also { assertEquals(ClaimStep.Connected("Connected to ${server.serverName}."), it.step) }
                assertTrue(client.read(server.baseUrl, token).state!!.claimed)

                // A second account meets an already claimed server: connect offers OfferReplace,
                // and only connect(replace = true) takes the claim over.
                val other = flowFor(signedIn("other@example.com"))
                other.connect()
                assertIs<ClaimStep.OfferReplace>(other.step)
                other.connect(replace = true)
                assertIs<ClaimStep.Connected>(other.step)
            }
        }
    }

    @Test
    fun withoutAStoredConnectionTheSessionRefusesAndSendsNoCode() = runBlocking {
        // A session over empty prefs has no stored connection, so read reports an UNAUTHORIZED
        // refusal.
        val session = ClaimSession(openPrefs(Files.createTempDirectory("calrolia-config").toFile()))
        assertEquals(ClaimRead(refusal = ClaimOutcome.UNAUTHORIZED), session.read())
        // A claim with a code given is still refused as UNAUTHORIZED.
        assertEquals(ClaimOutcome.UNAUTHORIZED, session.claim("ABCD-1234", replace = false).outcome)
    }

    @Test
    fun theFirstFailingPreconditionWinsAndEachOutcomeGetsItsStep() {
        // The flags are checked in the order administrator, at home, account, and the first false
        // one names the block. So all false reports NOT_ADMINISTRATOR.
        assertEquals(ClaimBlock.NOT_ADMINISTRATOR, ClaimDecisions.precheck(ClaimPreconditions(false, false, false))?.block)
        assertEquals(ClaimBlock.NOT_AT_HOME, ClaimDecisions.precheck(ClaimPreconditions(true, false, false))?.block)
        assertEquals(ClaimBlock.NO_ACCOUNT, ClaimDecisions.precheck(ClaimPreconditions(true, true, false))?.block)
        // With all three true, precheck returns null and nothing blocks.
        assertNull(ClaimDecisions.precheck(ClaimPreconditions(true, true, true)))

        // The CLAIMED detail is trimmed before it becomes the Connected message.
        assertEquals(ClaimStep.Connected("Connected to Den."), ClaimDecisions.stepFor(ClaimAttempt(ClaimOutcome.CLAIMED, detail = " Connected to Den. ")))
        // ALREADY_CLAIMED becomes OfferReplace even when the detail is blank.
        assertIs<ClaimStep.OfferReplace>(ClaimDecisions.stepFor(ClaimAttempt(ClaimOutcome.ALREADY_CLAIMED, detail = "  ")))
        // UNWRITABLE fails as destructive yet retryable, and it keeps its detail text.
        val spent = assertIs<ClaimStep.Failed>(ClaimDecisions.stepFor(ClaimAttempt(ClaimOutcome.UNWRITABLE, detail = "disk full")))
        assertTrue(spent.destructive && spent.canTryAgain)
        assertEquals("disk full", spent.detail)
        // NOT_CONFIGURED and UNAUTHORIZED fail without offering a retry.
        assertFalse(assertIs<ClaimStep.Failed>(ClaimDecisions.stepFor(ClaimAttempt(ClaimOutcome.NOT_CONFIGURED))).canTryAgain)
        assertFalse(assertIs<ClaimStep.Failed>(ClaimDecisions.stepFor(ClaimAttempt(ClaimOutcome.UNAUTHORIZED))).canTryAgain)
    }
}
