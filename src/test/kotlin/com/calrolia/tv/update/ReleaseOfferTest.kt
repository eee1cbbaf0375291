package com.calrolia.tv.update

import com.calrolia.stubs.update.ManifestStandIn
import com.calrolia.stubs.update.Release
import com.calrolia.tv.library.admin.HttpLatestVersions
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

/** The update offer of this desktop copy, read from the release manifest the program is pointed at. */
class ReleaseOfferTest {
    @Test
    fun aNewerReleaseInTheManifestIsOfferedWithItsPageAndNothingElseIs() = runBlocking {
        val manifest = ManifestStandIn.start(Release("10.11.0", hubVersion = "1.2.0"))
        try {
            val offer = { running: String -> runBlocking { releaseOffer(manifest.url, running, HttpLatestVersions(manifest.url)::fetch) } }
            assertEquals(ReleaseOffer("1.2.0", manifest.url.replace("latest.json", "Calrolia-Hub-1.2.0.msi")), offer("1.1.9"))
            assertNull(offer("1.2"))
            assertNull(offer("1.10.0"))
            // A development build is no version: nothing is offered.
            assertNull(offer("dev"))
            manifest.release = Release("10.11.0")
            assertNull(offer("1.0.0"))
        } finally {
            manifest.close()
        }
        val dead = ServerSocket(0).use { "http://127.0.0.1:${it.localPort}/latest.json" }
        assertNull(releaseOffer(dead, "1.0.0", HttpLatestVersions(dead)::fetch))
    }
}
