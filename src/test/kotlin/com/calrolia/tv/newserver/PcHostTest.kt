/*
 * Tests hosting a server on this PC: the bring-up lane, the compose file it writes, and the
 * parsers for the command output it reads. PcHostBringUp runs on ProcessPcHostOps, which starts
 * real processes, together with HttpNewServerDoors. It keeps a journal of acts and answers Failed
 * with the act that stopped it. CalroliaServerCompose turns a CalroliaServerRequest into either
 * yaml or a list of refusals. PcHostCommands holds the port ladder and pure readers for the docker
 * version, sleep timeout and firewall output.
 */
package com.calrolia.tv.newserver

import com.calrolia.tv.setup.CalroliaComposeRefusal
import com.calrolia.tv.setup.CalroliaComposeResult
import com.calrolia.tv.setup.CalroliaServerCompose
import com.calrolia.tv.setup.CalroliaServerRequest
import com.calrolia.tv.setup.HttpNewServerDoors
import com.calrolia.tv.setup.ServerHost
import com.calrolia.tv.setup.pchost.PcHostAct
import com.calrolia.tv.setup.pchost.PcHostBringUp
import com.calrolia.tv.setup.pchost.PcHostCommands
import com.calrolia.tv.setup.pchost.PcStartAnswer
import com.calrolia.tv.setup.pchost.ProcessPcHostOps
import java.io.IOException
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Hosting on this PC: the lane over this machine's real sockets, the compose file it writes, and its readings. */
class PcHostTest {
    @Test
    fun whenEveryPortIsTakenTheLaneStopsWithTheProgramsMessageBeforeWritingAnything() = runBlocking {
        // Hold each port of the ladder that is still free; one already in use is taken all the same.
        val held = (listOf(PcHostCommands.DEFAULT_PORT) + PcHostCommands.LADDER).distinct().mapNotNull { port ->
            try { ServerSocket(port) } catch (e: IOException) { null }
        }
        // The sockets are closed even when an assertion fails, so the ports are free afterwards.
        try {
            val lane = PcHostBringUp(ProcessPcHostOps(), HttpNewServerDoors())
            // With no port free, start stops at CHOOSE_PORT, and the journal has no act after it.
            val failed = assertIs<PcStartAnswer.Failed>(lane.start(listOf("C:\\Media")))
            assertEquals(PcHostAct.CHOOSE_PORT, failed.act)
            assertTrue(failed.why.startsWith("Every port Calrolia would use is already taken"), failed.why)
            assertEquals(listOf(PcHostAct.CHOOSE_PORT), lane.journal)
        } finally {
            held.forEach(ServerSocket::close)
        }
    }

    @Test
    fun theComposeFileForAWindowsPcAndItsRefusals() {
        val made = assertIs<CalroliaComposeResult.Generated>(
            CalroliaServerCompose.generate(CalroliaServerRequest("C:\\CalroliaServer\\data", listOf("D:\\Films"), ServerHost.WINDOWS_PC, 8196)),
        )
        // The published port maps to the container port in a quoted mapping.
        assertTrue("\"8196:${CalroliaServerCompose.CONTAINER_PORT}\"" in made.yaml, made.yaml)
        // The yaml doubles the Windows backslash inside double quotes, and the Kotlin literal
        // escapes each backslash again.
        assertTrue("\"D:\\\\Films:/media:ro\"" in made.yaml, made.yaml)
        // The image line quotes made.image, whose tag is pinned to 2.0.12.
        assertTrue("image: \"${made.image}\"" in made.yaml && made.image.endsWith(":2.0.12"), made.image)

        // Returns the refusal reasons for a request that must be refused.
        fun refused(request: CalroliaServerRequest) = assertIs<CalroliaComposeResult.Refused>(CalroliaServerCompose.generate(request)).reasons
        // A valid base request; each copy below changes one field and must give exactly one
        // reason.
        val pc = CalroliaServerRequest("C:\\CalroliaServer\\data", listOf("D:\\Films"), ServerHost.WINDOWS_PC)
        assertEquals(listOf(CalroliaComposeRefusal.PathLooksLinux), refused(pc.copy(mediaPaths = listOf("/srv/films"))))
        // A media folder that contains the data directory is refused.
        assertEquals(listOf(CalroliaComposeRefusal.MediaHoldsServerDataWindows), refused(pc.copy(mediaPaths = listOf("C:\\CalroliaServer"))))
        // 2.0-latest counts as not pinned.
        assertEquals(listOf(CalroliaComposeRefusal.VersionNotPinned), refused(pc.copy(imageVersion = "2.0-latest")))
        // Port 80 is outside the accepted range.
        assertEquals(listOf(CalroliaComposeRefusal.PortOutOfRange), refused(pc.copy(publishedPort = 80)))
        // A blank path counts as no media folder.
        assertEquals(listOf(CalroliaComposeRefusal.NoMediaFolder), refused(pc.copy(mediaPaths = listOf(" "))))
        // On a NAS the same folder twice, in two spellings, is one folder too many.
        val nas = CalroliaServerRequest("/volume1/calrolia", listOf("/volume1/films", "/VOLUME1/Films/"), ServerHost.NAS)
        assertEquals(listOf(CalroliaComposeRefusal.DuplicateMediaFolder), refused(nas))
    }

    @Test
    fun theDockerSleepAndFirewallReadings() {
        // The version is the text after "Docker version", up to the comma.
        assertEquals("28.4.1", PcHostCommands.parseDockerVersion("Docker version 28.4.1, build e180ab8"))
        assertTrue(PcHostCommands.engineIsNewEnough("20.10"))
        // Versions compare part by part as numbers, so 9.0 and 20.9 are both older than 20.10.
        assertFalse(PcHostCommands.engineIsNewEnough("9.0"), "numbers, not text: 9.0 is older than 20.10")
        assertFalse(PcHostCommands.engineIsNewEnough("20.9"))
        assertFalse(PcHostCommands.engineIsNewEnough(null))

        // Only the AC index is read, in hex: 0x00000384 is 900 seconds, and the DC line is
        // ignored.
        assertEquals(900, PcHostCommands.parseSleepSeconds("    Current AC Power Setting Index: 0x00000384\n    Current DC Power Setting Index: 0x00000258"))
        assertEquals(0, PcHostCommands.parseSleepSeconds("Current AC Power Setting Index: 0x00000000"))
        // Without an AC line the result is null rather than 0.
        assertNull(PcHostCommands.parseSleepSeconds("Current DC Power Setting Index: 0x00000258"), "no AC line is unknown, not never")

        // The TCP rule line must say yes; a trailing CRLF is accepted, and null output gives
        // false.
        assertTrue(PcHostCommands.parseFirewallRules("${PcHostCommands.FIREWALL_RULE_TCP}=yes\r\n"))
        assertFalse(PcHostCommands.parseFirewallRules("${PcHostCommands.FIREWALL_RULE_TCP}=no"))
        assertFalse(PcHostCommands.parseFirewallRules(null))
    }

    @Test
    fun aCommandWhoseLeftoverChildHoldsAnOutputOpenStillAnswersWithWhatItSaid() = runBlocking {
        val started = System.currentTimeMillis()
        // The shell ends at once; the sleep it leaves behind keeps the error output open for half a minute.
        val run = ProcessPcHostOps().exec(listOf("sh", "-c", "echo hi; sleep 30 >/dev/null &"), timeoutSeconds = 10)
        val took = System.currentTimeMillis() - started
        // Finishing within the 10 second timeout shows that exec did not wait for the leftover
        // child.
        assertTrue(took < 10_000, "answered after $took ms")
        assertEquals(0 to "hi", run.code to run.out.trim())
    }
}
