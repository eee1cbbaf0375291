package com.calrolia.tv.setup

import androidx.compose.runtime.mutableStateOf
import com.calrolia.stubs.jellyfin.makeSampleMedia
import com.calrolia.stubs.plex.PlexStandIn
import com.calrolia.tv.SetupBackend
import com.calrolia.tv.openMediaSource
import com.calrolia.tv.openPrefs
import com.calrolia.tv.source.BackendKind
import com.calrolia.tv.source.DiscoveredServer
import com.calrolia.tv.source.MediaSourceSelection
import java.nio.file.Files
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** Setup's auto-detect as the program joins it: the servers it finds, the registry's kinds, and the kind it tells reaching the backend setup runs on. */
class SetupBackendTest {
    @Test
    fun aTypedAddressThatAnswersWithoutAProductNameRunsSetupOnTheEmbyBackend() = runBlocking {
        val prefs = openPrefs(Files.createTempDirectory("calrolia-config").toFile())
        val pick = SetupBackend(prefs, openMediaSource(prefs)) // a fresh config opens on Jellyfin
        // An Emby server's public info names no product.
        val doors = pick.autoDetect(AutoDetectDoors({ emptyList() }, { null }, { ServerProbe(null, "den", "4.8.0", true) }))
        assertEquals(setOf(BackendKind.JELLYFIN, BackendKind.EMBY, BackendKind.PLEX), doors.registeredKinds.toSet())
        var answered: BackendKind? = null
        coroutineScope {
            typedAddressAsk(this, mutableStateOf(false), mutableStateOf("http://den:8096"), doors, AutoDetectState(), { answered = it }, doors.probeAddress!!)
        }
        assertEquals(BackendKind.EMBY, answered)
        assertEquals(BackendKind.EMBY, pick.bundle.setupFlow.backendKind)
        assertTrue(pick.switched)
    }

    @Test
    fun aDevicePairedToAnEmbyServerOpensOnTheEmbyBackend() = runBlocking {
        val prefs = openPrefs(Files.createTempDirectory("calrolia-config").toFile())
        prefs.saveRemoteServerKind(BackendKind.EMBY) // as redeeming a pairing code stores it, with no connection of its own
        prefs.saveRemoteAccess("https://den.example.ts.net", "scoped-token", null)
        assertEquals(BackendKind.EMBY, openMediaSource(prefs).bundle.setupFlow.backendKind)
        assertEquals(BackendKind.EMBY, MediaSourceSelection.current) // the away-libraries notice reads it
    }

    @Test
    fun aFreshConfigFindsThePlexServerByGdm() = runBlocking {
        System.setProperty("calrolia.discovery.host", "127.0.0.1")
        val media = Files.createTempDirectory("calrolia-gdm-media").toFile().also { makeSampleMedia(it) }
        PlexStandIn.start(media, gdmPort = PlexStandIn.GDM_PORT).use { plex ->
            val prefs = openPrefs(Files.createTempDirectory("calrolia-config").toFile())
            val pick = SetupBackend(prefs, openMediaSource(prefs)) // opens on Jellyfin, whose discovery knows nothing of GDM
            val found = pick.autoDetect(jvmAutoDetectDoors(pick::discover, HttpNewServerDoors())).discover()
            assertTrue(DiscoveredServer(plex.serverName, plex.baseUrl) in found, found.toString())
            // Picked in the chooser, the found servers list only what that backend found.
            pick.choose(BackendKind.JELLYFIN)
            assertTrue(DiscoveredServer(plex.serverName, plex.baseUrl) !in found, found.toString())
            pick.choose(BackendKind.PLEX)
            assertTrue(DiscoveredServer(plex.serverName, plex.baseUrl) in found, found.toString())
        }
    }
}
