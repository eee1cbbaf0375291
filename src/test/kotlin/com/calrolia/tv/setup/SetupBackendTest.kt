package com.calrolia.tv.setup

import androidx.compose.runtime.mutableStateOf
import com.calrolia.tv.SetupBackend
import com.calrolia.tv.openMediaSource
import com.calrolia.tv.openPrefs
import com.calrolia.tv.source.BackendKind
import java.nio.file.Files
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** Setup's auto-detect as the program joins it: the registry's kinds, and the kind it tells reaching the backend setup runs on. */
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
}
