package com.calrolia.tv.migrate

import com.calrolia.stubs.jellyfin.JellyfinStandIn
import com.calrolia.stubs.jellyfin.makeSampleMedia
import com.calrolia.tv.openMediaSource
import com.calrolia.tv.openPrefs
import com.calrolia.tv.source.jellyfin.JellyfinImportTarget
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.TestInstance
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** Jellyfin as the migration's destination: the program's own target over a signed-in source, against the stand-in. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class JellyfinTargetTest {
    private val media: File = Files.createTempDirectory("calrolia-media").toFile().also { makeSampleMedia(it) }
    private lateinit var server: JellyfinStandIn

    @BeforeAll fun start() { server = JellyfinStandIn.start(media) }
    @AfterAll fun stop() { server.close() }

    @Test
    fun readsTheVideoLibrariesAndWritesWatchStateThatReadsBack() = runBlocking {
        // A fresh config folder keeps this sign-in apart from every other test's saved connection.
        val source = openMediaSource(openPrefs(Files.createTempDirectory("calrolia-config").toFile()))
        source.bundle.setupFlow.selectServer(server.baseUrl)
        source.bundle.setupFlow.signInWithPassword("bob", "bob-pass")
        val target = JellyfinImportTarget(source.provider)

        val read = target.read()
        // Video libraries are read with their items; the others are listed as skipped.
        assertEquals(setOf("films", "shows"), read.libraries.filter { it.included }.map { it.name.lowercase() }.toSet())
        assertTrue(read.libraries.single { it.name.lowercase() == "music" }.note.startsWith("skipped"))
        val film = read.items.single { it.pathBasename == "Paper Moon Garden (1999).mkv" }
        // Shows are read by episode.
        assertTrue(read.items.any { it.pathBasename == "Harbour Lights S02E02 - The Long Pier.mp4" })
        assertEquals(false, film.state.played)

        // playCount 2, not 1, lets the checks below tell a written count from a bare played flag.
        target.write(film.id, TargetWriteState(played = true, playCount = 2, positionTicks = 0, lastPlayedAtEpochSeconds = 1_700_000_000))
        val onServer = server.userData("bob", film.id)
        assertEquals(true to 2, onServer.played to onServer.playCount)
        assertEquals(true to 2, target.readBack(film.id)!!.let { it.played to it.playCount })
        // Another user's data is not touched.
        assertEquals(false, server.userData("alice", film.id).played)
        assertEquals("Jellyfin", target.facts().product)
        assertTrue(target.serverId().isNotBlank())
    }
}
