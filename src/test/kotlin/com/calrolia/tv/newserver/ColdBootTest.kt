package com.calrolia.tv.newserver

import com.calrolia.stubs.jellyfin.JellyfinStandIn
import com.calrolia.stubs.jellyfin.makeSampleMedia
import com.calrolia.tv.openMediaSource
import com.calrolia.tv.openPrefs
import com.calrolia.tv.setup.BringUpAnswer
import com.calrolia.tv.setup.ColdBootAct
import com.calrolia.tv.setup.ColdBootOrder
import com.calrolia.tv.setup.ConfirmPlan
import com.calrolia.tv.setup.HttpNewServerDoors
import com.calrolia.tv.setup.NewServerBringUp
import com.calrolia.tv.setup.WindowState
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

/** Cold boot of a fresh server: the program's bring-up, plan and create against the stand-in started fresh. */
class ColdBootTest {
    /**
     * Temporary media tree filled by makeSampleMedia; its top-level directory names are what the
     * approved libraries must match.
     */
    private val media: File = Files.createTempDirectory("calrolia-media").toFile().also { makeSampleMedia(it) }

    @Test
    fun aFreshServerIsNamedGetsItsAdminAndTheConfirmedLibrariesThenTheProgramSignsInAndListsThem() = runBlocking {
        // productName is set here but left out in the second test, which is refused at the probe;
        // that is the only difference between the two starts.
        JellyfinStandIn.start(media, users = emptyList(), productName = "CalroliaServer", fresh = true).use { server ->
            val doors = HttpNewServerDoors()
            val bringUp = NewServerBringUp(doors)
            // The setup window must read OPEN before bring-up and CLOSED once the libraries are
            // created.
            assertEquals(WindowState.OPEN, doors.probeSetupWindow(server.baseUrl))

            // The arguments are server name, admin user and admin password, in that order; Ready
            // carries the token, proposal and tally used below.
            val ready = assertIs<BringUpAnswer.Ready>(bringUp.bringUp(server.baseUrl, "Den", "owner", "owner-pass"))
            // The journal up to here must equal the expected order through the tally act, before
            // anything is created.
            assertEquals(ColdBootOrder.EXPECTED_THROUGH_TALLY, bringUp.journal)
            assertEquals("Den", server.serverName)

            // Only directories count as expected libraries; listFiles gives null for a path that
            // is not a directory, and the !! turns that into a failure.
            val folders = media.listFiles()!!.filter { it.isDirectory }.map { it.name }.toSet()
            val approved = ConfirmPlan.from(ready.proposal, ready.tally).approved()
            // Approved paths are compared by their last segment, so the plan must name each sample
            // folder and no other.
            assertEquals(folders, approved.map { File(it.path).name }.toSet())
            val report = bringUp.createApproved(server.baseUrl, ready.token, approved)
            // On failure, the message lists what did not land.
            assertTrue(report.allLanded, report.failed.toString())
            // After creation, the whole journal must show no order violations.
            assertEquals(emptyList(), ColdBootOrder.violations(bringUp.journal))

            // The window is shut: a second run finds a server already set up.
            assertEquals(WindowState.CLOSED, doors.probeSetupWindow(server.baseUrl))
            // With the window shut, a second bring-up with other credentials must answer
            // AlreadySetUp.
            assertIs<BringUpAnswer.AlreadySetUp>(bringUp.bringUp(server.baseUrl, "Other", "intruder", "x"))

            // The program signs in as the new admin and sees the libraries just made.
            val bundle = openMediaSource(openPrefs(Files.createTempDirectory("calrolia-config").toFile())).bundle
            // A new config directory gives an instance with no saved connection; the server is
            // selected before the password sign-in.
            bundle.setupFlow.selectServer(server.baseUrl)
            bundle.setupFlow.signInWithPassword("owner", "owner-pass")
            // The catalog's library names must equal the approved names as a set.
            assertEquals(approved.map { it.name }.toSet(), bundle.catalog.libraries().map { it.name }.toSet())
        }
    }

    @Test
    fun aServerThatIsNotCalroliasIsRefusedAtTheProbeAndTouchedNoFurther() = runBlocking {
        JellyfinStandIn.start(media, users = emptyList(), fresh = true).use { server ->
            val bringUp = NewServerBringUp(HttpNewServerDoors())
            val failed = assertIs<BringUpAnswer.Failed>(bringUp.bringUp(server.baseUrl, "Den", "owner", "owner-pass"))
            // The failure names PROBE, and the journal holds nothing after it.
            assertEquals(ColdBootAct.PROBE, failed.act)
            assertEquals(listOf(ColdBootAct.PROBE), bringUp.journal)
            // A new doors instance still finds the window open, so the refused run left setup as
            // it was.
            assertEquals(WindowState.OPEN, HttpNewServerDoors().probeSetupWindow(server.baseUrl))
        }
    }
}
