package com.calrolia.tv.migrate

import com.calrolia.tv.signedInSource
import com.calrolia.stubs.emby.EmbyStandIn
import com.calrolia.stubs.jellyfin.JellyfinStandIn
import com.calrolia.stubs.jellyfin.makeSampleMedia
import com.calrolia.stubs.plex.PlexStandIn
import com.calrolia.stubs.plex.PlexTvStandIn
import com.calrolia.tv.MediaSource
import com.calrolia.tv.importConnectors
import com.calrolia.tv.openPrefs
import com.calrolia.tv.source.jellyfin.JellyfinImportTarget
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.TestInstance
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/**
 * Bringing watch history into Jellyfin from Plex and from Emby: the route's controller, connectors and target against
 * the stand-ins, where both sources hold the same titles as the Jellyfin stand-in plus one film Jellyfin does not have.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class MigrateEndToEndTest {
    /**
     * This film exists only in the Plex and Emby media, so it can never match on Jellyfin.
     */
    private val onlyThere = "films/Lantern Night (2008).mp4"
    private fun sample(extra: Boolean): File = Files.createTempDirectory("calrolia-media").toFile().also { dir ->
        makeSampleMedia(dir)
        // The extra film is a copy of an existing sample file under the new path, so it needs no
        // media of its own.
        if (extra) File(dir, "films/Quiet Harbour (2021).mp4").copyTo(File(dir, onlyThere))
    }
    private lateinit var jellyfin: JellyfinStandIn
    private lateinit var plex: PlexStandIn
    private lateinit var emby: EmbyStandIn

    @BeforeAll fun start() {
        jellyfin = JellyfinStandIn.start(sample(extra = false))
        plex = PlexStandIn.start(sample(extra = true))
        emby = EmbyStandIn.start(sample(extra = true))
    }
    @AfterAll fun stop() { jellyfin.close(); plex.close(); emby.close() }

    /**
     * Sends a request with an optional header and fails the test with the method, URL and status
     * on any non-2xx answer.
     */
    private fun send(method: String, url: String, header: Pair<String, String>? = null) {
        val c = URI(url).toURL().openConnection() as HttpURLConnection
        c.requestMethod = method
        header?.let { c.setRequestProperty(it.first, it.second) }
        check(c.responseCode in 200..299) { "$method $url: ${c.responseCode}" }
        c.disconnect()
    }

    /** The controller as the route builds it, over [user] signed in to the Jellyfin stand-in, on the source named [from]. */
    private fun migration(user: String, password: String, from: String): MigrationController = runBlocking {
        val prefs = openPrefs(Files.createTempDirectory("calrolia-config").toFile())
        val s: MediaSource = signedInSource(prefs, jellyfin.baseUrl, user, password)
        // chooseSource must run before any step, picking the connector row whose display name is
        // from.
        MigrationController(importConnectors(prefs.deviceId()), JellyfinImportTarget(s.provider)).also { c ->
            c.chooseSource(c.sourceRows.single { it.displayName == from })
        }
    }

    private fun played(user: String, relativePath: String) = jellyfin.userData(user, jellyfin.itemId(relativePath)!!).played

    @Test
    fun plexByTypedAddress() = runBlocking {
        val paper = "films/Paper Moon Garden (1999)/Paper Moon Garden (1999).mkv"
        val lowTide = "shows/Harbour Lights (2019)/Season 1/Harbour Lights S01E02 - Low Tide.mp4"
        // Marks both shared titles and the Plex-only film played on Plex, by rating key.
        listOf(paper, lowTide, onlyThere).forEach { send("PUT", "${plex.baseUrl}/:/scrobble?identifier=com.plexapp.plugins.library&key=${plex.ratingKeyOf(it)}") }
        val c = migration("alice", "alice-pass", "Plex")
        c.state.address = plex.baseUrl
        // The step is invoked with this runBlocking scope as its coroutine scope.
        ConnectStep(c)(this)
        assertEquals(MigrateStage.PREVIEW, c.state.stage, c.state.error)
        val preview = c.state.preview!!
        // Of the three titles watched on Plex, only Lantern Night has no Jellyfin counterpart.
        assertEquals(listOf("Lantern Night"), preview.unmatchedRows.filter { it.hadWatchState }.map { it.title })
        // The other two, paper and lowTide, are counted as would-set-watched.
        assertEquals(2, preview.wouldSetWatched)
        assertTrue(!played("alice", paper) && !played("alice", lowTide))
        RunStep(c)(this)
        assertEquals(MigrateStage.RESULT, c.state.stage)
        assertEquals(2, c.state.report!!.watchedSet)
        assertTrue(played("alice", paper) && played("alice", lowTide))
        // The run wrote as alice, so bob's state for the same film stays unplayed.
        assertTrue(!played("bob", paper))
    }

    @Test
    fun aWrongAddressShowsTheConnectError() = runBlocking {
        val c = migration("alice", "alice-pass", "Plex")
        // A port is bound and released at once, so the address is expected to reach nothing.
        c.state.address = "127.0.0.1:" + java.net.ServerSocket(0).use { it.localPort }
        ConnectStep(c)(this)
        assertEquals(MigrateStage.FAILED, c.state.stage)
        assertEquals("Couldn't reach that server, so nothing was read. Make sure it's on, then try again.", c.state.error)
    }

    @Test
    fun embyByUsernameAndPassword() = runBlocking {
        val harbour = "films/Quiet Harbour (2021).mp4"
        val token = emby.server.issueToken("bob")
        val userId = emby.server.userId("bob")!!
        listOf(harbour, onlyThere).forEach { send("POST", "${emby.baseUrl}/Users/$userId/PlayedItems/${emby.server.itemId(it)}", "X-Emby-Token" to token) }
        val c = migration("bob", "bob-pass", "Emby")
        c.state.address = emby.baseUrl
        c.state.username = "bob"
        c.state.secret = "bob-pass"
        ConnectStep(c)(this)
        assertEquals(MigrateStage.PREVIEW, c.state.stage, c.state.error)
        assertEquals(listOf("Lantern Night"), c.state.preview!!.unmatchedRows.filter { it.hadWatchState }.map { it.title })
        RunStep(c)(this)
        assertTrue(played("bob", harbour))
        // Only Quiet Harbour is written; Lantern Night was watched but unmatched.
        assertEquals(1, c.state.report!!.watchedSet)
    }

    @Test
    fun aCodeApprovedAfterTheUserBackedOutDuringThePollsSleepDoesNotSignIn() = runBlocking {
        PlexTvStandIn.start(servers = listOf(plex)).use { tv ->
            System.setProperty("calrolia.plex_tv_url", tv.baseUrl)
            try {
                val prefs = openPrefs(Files.createTempDirectory("calrolia-config").toFile())
                val s = signedInSource(prefs, jellyfin.baseUrl)
                // While the poll sleeps, the user presses back and then the account links the code that was shown.
                lateinit var c: MigrationController
                // The injected sleep runs between polls: it backs out first, then has the account
                // link the shown code.
                c = MigrationController(importConnectors(prefs.deviceId()), JellyfinImportTarget(s.provider), sleep = {
                    val shown = c.state.code!!.code
                    assertTrue(c.back())
                    assertTrue(tv.link(shown))
                })
                c.chooseSource(c.sourceRows.single { it.displayName == "Plex" })
                CodeLaneStep(c)(this)
                // After backing out, the late approval must not move the flow on or fill in any
                // server options.
                assertEquals(MigrateStage.CONNECT, c.state.stage, c.state.error)
                assertTrue(c.state.options.isEmpty())
            } finally {
                System.clearProperty("calrolia.plex_tv_url")
            }
        }
    }
}
