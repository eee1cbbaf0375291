package com.calrolia.tv.source.plex

import com.calrolia.tv.source.BackendKind
import java.net.InetAddress
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.TestInstance
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** Setting up with a Plex server: GDM, a typed address, and the plex.tv PIN link, through the program's Plex bundle. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class PlexSetupTest {
    private val plex = PlexStandIns()

    @AfterAll fun stop() = plex.close()

    @Test
    fun gdmFindsTheServerAndATypedAddressWithoutTokenSignsIn() = runBlocking {
        val (prefs, bundle) = plex.newDevice()
        // The flow's own GDM probe, aimed at the stand-in's GDM port on this machine rather than the LAN broadcast.
        val flow = PlexSetupFlow(prefs, bundle.sessionProvider as PlexMediaSessionProvider, gdmProbe = { t, max ->
            probeGdmServers(t, max, ports = listOf(plex.server.gdmPort!!), targets = { listOf(InetAddress.getLoopbackAddress()) })
        })
        val found = flow.discoverServers().single()
        assertEquals(plex.server.serverName, found.name)
        assertEquals(plex.server.baseUrl, found.address)
        flow.selectServer(found.address)
        flow.signInWithPassword("", "")
        val stored = prefs.connection()!!
        assertEquals(BackendKind.PLEX, stored.backendKind)
        assertEquals(plex.server.baseUrl, stored.serverUrl)
        assertEquals(setOf("films", "music", "photos", "shows"), bundle.catalog.libraries().map { it.name }.toSet())
    }

    @Test
    fun thePinSignsInOnlyOnceLinkedAndOffersTheAccountsServers() = runBlocking {
        val (prefs, bundle) = plex.newDevice()
        val flow = bundle.setupFlow
        val pin = flow.startQuickConnect()
        assertFalse(flow.isQuickConnectApproved(pin.secret))
        assertTrue(plex.tv.link(pin.code))
        assertTrue(flow.isQuickConnectApproved(pin.secret))
        flow.completeQuickConnect(pin.secret)
        val server = flow.accountServers().single()
        assertEquals(plex.server.serverName, server.name)
        flow.useAccountServer(server.address)
        val stored = prefs.connection()!!
        assertEquals(plex.tv.accountToken, stored.accessToken)
        assertEquals(plex.server.machineIdentifier, stored.userId)
        assertTrue(bundle.catalog.libraries().isNotEmpty())
    }

    @Test
    fun refusalsAreExplained() = runBlocking {
        val flow = plex.newDevice().second.setupFlow
        // A token the server does not know.
        flow.selectServer(plex.server.baseUrl)
        val rejected = assertFailsWith<PlexSetupException> { flow.signInWithPassword("", "not-a-token") }
        assertTrue(flow.signInErrorMessage(rejected).contains("didn't accept"))
        // Something that is not a Plex server: the plex.tv stand-in has no /identity.
        flow.selectServer(plex.tv.baseUrl)
        val notPlex = assertFailsWith<PlexSetupException> { flow.signInWithPassword("", "") }
        assertTrue(flow.signInErrorMessage(notPlex).contains("Couldn't reach"), flow.signInErrorMessage(notPlex))
        // An account server list before any PIN was linked.
        assertFailsWith<PlexSetupException> { flow.useAccountServer(plex.server.baseUrl) }
        // A PIN nobody linked never hands out a token.
        assertFalse(plex.tv.link("ZZZZ"))
        Unit
    }
}
