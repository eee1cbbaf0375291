package com.calrolia.tv.remote

import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import com.calrolia.stubs.companion.CompanionStandIn
import com.calrolia.stubs.controlplane.ControlPlaneStandIn
import com.calrolia.stubs.jellyfin.JellyfinStandIn
import com.calrolia.stubs.jellyfin.makeSampleMedia
import com.calrolia.tv.setup.AnywhereState
import com.calrolia.tv.setup.AnywhereStep
import com.calrolia.tv.setup.NasClaimResult
import com.calrolia.tv.setup.OkHttpCompanionLan
import com.calrolia.tv.setup.ServerAdminCredential
import java.io.File
import java.net.URI
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The watch-from-anywhere wizard beside an existing server: claim with the account's setup code, then the Tailscale steps. */
class AnywhereWizardTest {
    @Test
    fun theSidecarIsClaimedOnlyForASignedInAccountAndTheWizardWalksToDone(): Unit = runBlocking {
        val media = Files.createTempDirectory("calrolia-media").toFile().also { makeSampleMedia(it) }
        JellyfinStandIn.start(media).use { server ->
            ControlPlaneStandIn.start(log = {}).use { cp ->
                CompanionStandIn.start(media, server.baseUrl, cp.baseUrl).use { companion ->
                    val lan = OkHttpCompanionLan()
                    val control = ControlPlaneClient(cp.baseUrl)
                    val store = AccountStore(PreferenceDataStoreFactory.create { File(Files.createTempDirectory("account").toFile(), "a.preferences_pb") })
                    val claimCode: suspend () -> String? = { mintCompanionClaimCode(control, store) }
                    // With started and pasted set, a television gets Handoff next, and elsewhere,
                    // once a status has been read, the wizard waits at Waiting.
                    val state = AnywhereState().apply { started = true; pasted = true }
                    assertEquals(AnywhereStep.Handoff, state.step(television = true))
                    state.status = lan.status(companion.baseUrl, null)
                    assertEquals(AnywhereStep.Waiting, state.step(false))

                    // Signed out: no setup code, nothing sent, and no attempt counted, so it may run again.
                    assertNull(state.claim(lan, companion.baseUrl, server.baseUrl, claimCode))
                    assertTrue(state.claimProblem!!.contains("Sign in"))
                    assertEquals(0, state.claimAttempts)
                    assertNull(companion.claimedAccount)

                    // The owner's own sign-in goes along, as the Settings route hands it over.
                    state.admin = ServerAdminCredential(server.userId("alice")!!, server.issueToken("alice"))
                    CalroliaAccount(control, store, "PC").run { requestCode("home@example.com"); verify("home@example.com", cp.sentCode("home@example.com")!!) }
                    assertIs<NasClaimResult.Claimed>(state.claim(lan, companion.baseUrl, server.baseUrl, claimCode))
                    assertNotNull(companion.claimedAccount)
                    assertEquals(AnywhereStep.Login, state.step(false))
                    // One attempt per look.
                    assertNull(state.claim(lan, companion.baseUrl, server.baseUrl, claimCode))

                    // Fetching the login and then the funnel URL stands for the user finishing
                    // each step. Re-reading status with the claim token then moves the wizard to
                    // FunnelEnable and finally Done.
                    URI(state.status!!.loginUrl!!).toURL().readBytes()
                    state.status = lan.status(companion.baseUrl, state.claimToken)
                    assertEquals(AnywhereStep.FunnelEnable, state.step(false))
                    URI(state.status!!.funnelEnableUrl!!).toURL().readBytes()
                    state.status = lan.status(companion.baseUrl, state.claimToken)
                    assertEquals(AnywhereStep.Done, state.step(false))
                    assertNotNull(state.status!!.tailnet)
                }
            }
        }
    }
}
