package com.calrolia.tv.account

import com.calrolia.stubs.jellyfin.JellyfinStandIn
import com.calrolia.tv.data.HomeServerProbe
import com.calrolia.tv.data.Transport
import com.calrolia.tv.probeHome
import com.calrolia.tv.source.RemoteNotUnlockedException
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** Home is where the stored server answers as itself; a device with away access goes away when it does not. */
class HomeProbeTest : AwayStandIns() {
    @Test
    fun anUnpaidPcWhoseHomeServerStopsAnsweringIsToldItNeedsTheUnlock(): Unit = runBlocking {
        val pc = pc()
        JellyfinStandIn.start(media).use { home ->
            pc.connect(home)
            // Limits the saved reachable libraries to the one named films.
            pc.setup.saveReachableLibraries(setOf(pc.bundle.catalog.libraries().first { it.name == "films" }.id))
            probeHome(pc.prefs, pc.classifier)
            assertEquals(Transport.LAN, pc.classifier.classify())
        }
        probeHome(pc.prefs, pc.classifier)
        assertFailsWith<RemoteNotUnlockedException> { pc.bundle.catalog.libraries() }
    }

    @Test
    fun anotherServerIsNotHomeAndAReinstalledHomeIsRelearnedByItsToken() = runBlocking {
        val pc = pc()
        pc.connect(server)
        val probe = HomeServerProbe(pc.prefs)
        // A server with another name is not home, and the stored server id is left as it was.
        JellyfinStandIn.start(media, serverName = "Next Door").use { assertFalse(probe.reachesHome(it.baseUrl)) }
        assertEquals(server.serverId, pc.prefs.serverId())
        // A stale stored id stands in for a reinstall; reaching the same server rewrites it to the
        // server's real id.
        pc.prefs.saveServerId("before-the-reinstall")
        assertTrue(probe.reachesHome(server.baseUrl))
        assertEquals(server.serverId, pc.prefs.serverId())
    }
}
