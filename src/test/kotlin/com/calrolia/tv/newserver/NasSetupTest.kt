package com.calrolia.tv.newserver

import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import com.calrolia.stubs.companion.CompanionStandIn
import com.calrolia.stubs.controlplane.ControlPlaneStandIn
import com.calrolia.stubs.jellyfin.JellyfinStandIn
import com.calrolia.stubs.jellyfin.makeSampleMedia
import com.calrolia.tv.openMediaSource
import com.calrolia.tv.openPrefs
import com.calrolia.tv.remote.AccountStore
import com.calrolia.tv.remote.CalroliaAccount
import com.calrolia.tv.remote.ControlPlaneClient
import com.calrolia.tv.remote.mintCompanionClaimCode
import com.calrolia.tv.setup.ComposeGenerator
import com.calrolia.tv.setup.ComposeRefusal
import com.calrolia.tv.setup.ComposeRequest
import com.calrolia.tv.setup.ComposeResult
import com.calrolia.tv.setup.CompanionStatusReader
import com.calrolia.tv.setup.NasClaimResult
import com.calrolia.tv.setup.NasPlanResult
import com.calrolia.tv.setup.NasSetupState
import com.calrolia.tv.setup.NasSetupStep
import com.calrolia.tv.setup.OkHttpCompanionLan
import com.calrolia.tv.setup.CompanionStatus
import com.calrolia.tv.setup.awaitCompanion
import com.calrolia.tv.setup.companionUrlFor
import com.calrolia.tv.setup.nasSetupStep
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

/** Setting up a server on a NAS: the companion's compose file, then plan, claim and the Tailscale steps it reports. */
class NasSetupTest {
    private val media: File = Files.createTempDirectory("calrolia-media").toFile().also { makeSampleMedia(it) }
    private val lan = OkHttpCompanionLan()

    /**
     * Fetches a URL the companion reports and discards the body; each visit moves the companion's
     * Tailscale state on, as the reads after each call show.
     */
    private fun open(url: String) = URI(url).toURL().openStream().use { it.readBytes() }

    @Test
    fun aNasRunPlansClaimsForTheSignedInAccountAndWalksTheTailscaleSteps() = runBlocking {
        JellyfinStandIn.start(media, users = emptyList(), fresh = true).use { server ->
            ControlPlaneStandIn.start(log = {}).use { cp ->
                CompanionStandIn.start(media, server.baseUrl, cp.baseUrl).use { companion ->
                    val store = AccountStore(PreferenceDataStoreFactory.create { File(Files.createTempDirectory("account").toFile(), "a.preferences_pb") })
                    val control = ControlPlaneClient(cp.baseUrl)
                    // Claim codes come from the control plane for whoever is signed into store;
                    // until verify below, the claim fails with a signed-in problem.
                    val claimCode: suspend () -> String? = { mintCompanionClaimCode(control, store) }
                    // With pasted true and a companion that is unclaimed and needs login, the step
                    // reads Ready, as nasSetupStep(bare, pasted = true) also shows below.
                    val nas = NasSetupState("/volume1/docker").apply { adminUser = "owner"; pasted = true }
                    val read = CompanionStatusReader(lan, companion.baseUrl, nas)
                    // step is derived from status, so it only changes after a fresh read is
                    // assigned.
                    nas.status = read()
                    assertEquals(NasSetupStep.Ready, nas.step)
                    assertTrue(nas.buildsServer)

                    // propose uses the admin password and moves the step to Confirm; each folder
                    // in the plan's create list must match a sample directory.
                    val plan = assertIs<NasPlanResult.Planned>(nas.propose(lan, companion.baseUrl, server.baseUrl, "owner-pass")).plan
                    assertEquals(NasSetupStep.Confirm, nas.step)
                    val folders = media.listFiles()!!.filter { it.isDirectory }.map { it.name }.toSet()
                    assertEquals(folders, plan.create.map { it.folder }.toSet())

                    // No Calrolia account signed in: nothing is sent, and the plan stays to approve.
                    assertNull(nas.claim(lan, companion.baseUrl, server.baseUrl, "owner-pass", claimCode))
                    assertEquals(NasSetupStep.Confirm, nas.step)
                    assertTrue(nas.problem!!.contains("signed in"))

                    // Sign-in by email code: cp.sentCode returns the code the control plane sent,
                    // which verify needs.
                    val account = CalroliaAccount(control, store, "PC")
                    account.requestCode("nas@example.com")
                    account.verify("nas@example.com", cp.sentCode("nas@example.com")!!)
                    // Signed in, the claim succeeds, the companion records the account and the
                    // step becomes TailscaleLogin.
                    assertIs<NasClaimResult.Claimed>(nas.claim(lan, companion.baseUrl, server.baseUrl, "owner-pass", claimCode))
                    assertEquals(NasSetupStep.TailscaleLogin, nas.step)
                    assertNotNull(companion.claimedAccount)

                    // Another device sees the box taken; a second claim from it is refused as claimed.
                    val other = NasSetupState().apply { adminUser = "owner" }
                    other.status = CompanionStatusReader(lan, companion.baseUrl, other)()
                    assertEquals(NasSetupStep.ClaimedElsewhere, other.step)
                    assertNull(other.status!!.loginUrl)
                    // Claiming anyway is refused with the code already_claimed, and the step
                    // becomes AlreadyClaimed.
                    assertEquals("already_claimed", assertIs<NasClaimResult.Refused>(other.claim(lan, companion.baseUrl, server.baseUrl, "owner-pass", claimCode)).code)
                    assertEquals(NasSetupStep.AlreadyClaimed, other.step)

                    // Each visit followed by a fresh read advances one step: the login URL leads
                    // to FunnelEnable, and the funnel URL leads to Done with a tailnet set.
                    open(nas.status!!.loginUrl!!)
                    nas.status = read()
                    assertEquals(NasSetupStep.FunnelEnable, nas.step)
                    open(nas.status!!.funnelEnableUrl!!)
                    nas.status = read()
                    assertEquals(NasSetupStep.Done, nas.step)
                    assertNotNull(nas.status!!.tailnet)

                    // The server was built: the program signs in as the admin and sees the planned libraries.
                    val bundle = openMediaSource(openPrefs(Files.createTempDirectory("calrolia-config").toFile())).bundle
                    bundle.setupFlow.selectServer(server.baseUrl)
                    bundle.setupFlow.signInWithPassword("owner", "owner-pass")
                    // The companion built the libraries on the server, so the names seen after
                    // sign-in must match the plan's.
                    assertEquals(plan.create.map { it.name }.toSet(), bundle.catalog.libraries().map { it.name }.toSet())
                }
            }
        }
    }

    @Test
    fun theCompanionsComposeFileItsRefusalsAndItsAddress() {
        // A base with a trailing slash still gives the config path under calrolia/config, as the
        // yaml check below shows.
        val (config, tailscale) = ComposeGenerator.defaultPaths("/volume1/docker/")
        val made = assertIs<ComposeResult.Generated>(ComposeGenerator.generate(
            ComposeRequest(config, tailscale, "1.1.6", "http://192.168.1.5:8096", "/volume1/media", passGraphicsDevice = false)))
        // Media is mounted read-only at /media, and config comes from the derived path.
        assertTrue("\"/volume1/media:/media:ro\"" in made.yaml && "/volume1/docker/calrolia/config:/config" in made.yaml, made.yaml)
        // No /dev/dri mapping when passGraphicsDevice is false, and no latest tag anywhere.
        assertTrue("/dev/dri" !in made.yaml && "latest" !in made.yaml, made.yaml)

        val refused = assertIs<ComposeResult.Refused>(ComposeGenerator.generate(
            ComposeRequest("C:\\docker", "/volume1/my docker", "latest", "http://192.168.1.5:8096", "volume1/media")))
        assertEquals(setOf(ComposeRefusal.PathLooksWindows, ComposeRefusal.PathHasSpace, ComposeRefusal.PathNotAbsolute, ComposeRefusal.TagNotPinned),
            refused.reasons.toSet())

        // The companion address keeps only the host, with http and port 48090; an IPv6 literal
        // keeps its brackets, and a blank URL gives null.
        assertEquals("http://192.168.1.5:48090", companionUrlFor("https://192.168.1.5:8920/jellyfin/"))
        assertEquals("http://[fe80::1]:48090", companionUrlFor("[fe80::1]:8096"))
        assertNull(companionUrlFor("  "))
    }

    @Test
    fun whatTheCompanionSaysDecidesTheStepAndOnlyTheCompanionCounts() = runBlocking {
        // A product other than the companion parses to null, even when it says claimable.
        assertNull(lan.parseStatus("""{"product":"calrolia-hub","claimable":true}"""))
        val bare = assertNotNull(lan.parseStatus("""{"product":"calrolia-companion","claimable":true,"tailscale":{"needsLogin":true}}"""))
        assertEquals(NasSetupStep.Ready, nasSetupStep(bare, pasted = true))
        // A claimed companion that still needs login is TailscaleLogin for the device holding a
        // claim token and ClaimedElsewhere for one without a token; no status at all is Waiting.
        val pending = CompanionStatus("c", "1.1.6", claimed = true, claimable = false, serverReachable = true, needsTailscaleLogin = true, needsFunnelEnable = true)
        assertEquals(NasSetupStep.TailscaleLogin, nasSetupStep(pending, claimToken = "t"))
        assertEquals(NasSetupStep.Waiting, nasSetupStep(null, claimToken = "t"))
        assertEquals(NasSetupStep.ClaimedElsewhere, nasSetupStep(pending))

        // The wait ends at the first answer; with none it gives up after its time and one last look.
        var looks = 0
        // The wait returns the first non-null answer, here on the third look.
        assertEquals(bare, awaitCompanion(waitMs = 1_000, pollMs = 1) { bare.takeIf { ++looks == 3 } })
        looks = 0
        // With nothing ever answered, a 3 ms wait polled every 1 ms must look exactly four times,
        // the last after the time is up, and then return null.
        assertNull(awaitCompanion(waitMs = 3, pollMs = 1) { looks++; null })
        assertEquals(4, looks)
    }
}
