package com.calrolia.tv.seerr

import com.calrolia.stubs.seerr.SeerrStandIn
import java.net.ServerSocket
import java.net.URL
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class SeerrTest {
    @Test
    fun aSeerrBesideTheServerIsDetectedOnceAndRemembered() = runBlocking {
        val standIn = SeerrStandIn.start(jellyseerr = true, version = "2.5.2")
        // Seerr's port is fixed at 5055; the probe's own connection seam sends it to the stand-in's port.
        val probe = HttpSeerrProbe(openConnection = { url -> URL(url.protocol, url.host, standIn.port, url.file).openConnection() })
        val presence = SeerrPresence(SeerrDetector(probe), { "http://127.0.0.1:8096" }, { true })

        val found = presence.resolve()
        assertEquals(SeerrService("http://127.0.0.1:5055", SeerrProduct.JELLYSEERR, "2.5.2", "Jellyseerr"), found)
        assertEquals("Jellyseerr 2.5.2", found?.label)
        standIn.close()
        assertEquals(found, presence.resolve())
        presence.forget()
        // After forget the next resolve probes again and finds nothing, yet presence still counts
        // itself resolved, so a null answer is a settled result too.
        assertNull(presence.resolve())
        assertTrue(presence.isResolved())
    }

    @Test
    fun candidatesComeHttpsFirstOnlyForAnHttpsServerOnTheHomeNetwork() {
        val home = { _: String -> true }
        // Worked example: an https server on 8920 gives https then http on 5055; the next lines
        // show the path and surrounding spaces dropped, IPv6 brackets kept, and no candidates off
        // the home network or for an unparseable address.
        assertEquals(listOf("https://nas.lan:5055", "http://nas.lan:5055"), seerrCandidates("https://nas.lan:8920", home))
        assertEquals(listOf("http://192.168.1.4:5055"), seerrCandidates(" http://192.168.1.4:8096/jf ", home))
        assertEquals(listOf("http://[fe80::1]:5055"), seerrCandidates("http://[fe80::1]:8096", home))
        assertEquals(emptyList(), seerrCandidates("https://media.example.com", { false }))
        assertEquals(emptyList(), seerrCandidates("not a url", home))
    }

    @Test
    fun aCandidateThatIsNotSeerrIsPassedOverAndOverseerrIsToldApart() = runBlocking {
        val overseerr = SeerrStandIn.start(jellyseerr = false, version = "1.33.2")
        // A port freed by closing its socket, so nothing answers there and the detector must pass
        // over it.
        val dead = ServerSocket(0).use { "http://127.0.0.1:${it.localPort}" }
        try {
            val found = SeerrDetector(HttpSeerrProbe()).firstSeerr(listOf(dead, overseerr.url))
            assertEquals(SeerrService(overseerr.url, SeerrProduct.OVERSEERR, "1.33.2", "Overseerr"), found)
            // A status without Seerr's fields is no Seerr.
            assertNull(seerrVersionOrNull("""{"version":"1.0","restartRequired":"false","commitTag":"x"}"""))
        } finally {
            overseerr.close()
        }
    }
}
