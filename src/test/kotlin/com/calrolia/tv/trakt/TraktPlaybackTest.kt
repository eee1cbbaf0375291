package com.calrolia.tv.trakt

import com.calrolia.tv.signedInSource
import com.calrolia.stubs.jellyfin.JellyfinStandIn
import com.calrolia.stubs.jellyfin.makeSampleMedia
import com.calrolia.stubs.trakt.TraktStandIn
import com.calrolia.tv.MediaSource
import com.calrolia.tv.appVersion
import com.calrolia.tv.openPrefs
import com.calrolia.tv.withTrakt
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.TestInstance
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull

/** A title played through the program's Jellyfin playback, wrapped as the program wraps it, scrobbles to Trakt by the ids the server holds for it. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class TraktPlaybackTest {
    private val media = Files.createTempDirectory("calrolia-media").toFile().also { makeSampleMedia(it) }
    /**
     * Set in start; PER_CLASS is what lets a non-static BeforeAll method assign it.
     */
    private lateinit var server: JellyfinStandIn
    private lateinit var trakt: TraktStandIn
    private lateinit var source: MediaSource
    /**
     * A fresh config folder, so nothing stored by another run is read; the Trakt graph below
     * shares it with the source.
     */
    private val prefs = openPrefs(Files.createTempDirectory("calrolia-config").toFile())
    /**
     * SupervisorJob keeps one failed child from cancelling the rest of the graph's work.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @BeforeAll fun start() = runBlocking {
        server = JellyfinStandIn.start(media)
        trakt = TraktStandIn.start()
        source = signedInSource(prefs, server.baseUrl)
    }

    @AfterAll fun stop() {
        scope.cancel()
        trakt.close()
        server.close()
    }

    private fun id(path: String) = assertNotNull(server.itemId(path))

    @Test
    fun anEpisodePlayedThroughTheProgramsPlaybackReachesTraktAsStartPauseAndStop() = runBlocking {
        // Only a build with Trakt keys has a graph; the test gives the stand-in's app to the same wiring.
        assertEquals(TraktAppKeys.configured, source.trakt != null)
        val app = TraktApp(trakt.clientId, trakt.clientSecret, appVersion())
        val graph = assertNotNull(TraktWiring.create(prefs, appVersion(), scope, hosts = TraktHosts(trakt.url, trakt.url), app = app))

        // Connect as Settings does: the shown code is activated in the stand-in.
        graph.controller.beginConnect()
        val showing = withTimeout(5_000) { graph.controller.connect.first { it is TraktConnect.Showing } } as TraktConnect.Showing
        trakt.activate(showing.code.userCode)
        withTimeout(10_000) { graph.controller.link.first { it is TraktLink.Connected } }

        val playback = withTrakt(source.bundle, graph).playback
        val target = assertNotNull(playback.resolve(id("shows/Harbour Lights (2019)/Season 1/Harbour Lights S01E02 - Low Tide.mp4"), 0L))
        // Polls every 20 ms until n scrobbles are recorded, failing after 10 s. Waiting after each
        // report keeps the three in order.
        suspend fun recorded(n: Int) = withTimeout(10_000) { while (trakt.scrobbles.size < n) delay(20) }
        // A tenth, a fifth and a half of the runtime become the 10, 20 and 50 percent checked
        // below; for a 600 000 ms runtime, 60 000 ms is 10%.
        playback.reportStart(target, target.runtimeMs / 10)
        recorded(1)
        playback.reportProgress(target, target.runtimeMs / 5, paused = true)
        recorded(2)
        playback.reportStopped(target, target.runtimeMs / 2)
        recorded(3)
        // S01E02's .nfo names TheTVDB 7100002 and TMDB 1900002.
        assertEquals(
            listOf("start", "pause", "stop").map { TraktStandIn.Scrobble(it, "episode", mapOf("tmdb" to "1900002", "tvdb" to "7100002"), 0.0) },
            trakt.scrobbles.map { it.copy(progress = 0.0) },
        )
        assertEquals(listOf(10.0, 20.0, 50.0), trakt.scrobbles.map { it.progress })
    }

    @Test
    fun theCatalogsProviderIdsNameAFilmByTitleYearAndIdsAndATitleWithoutIdsIsNotScrobbled() = runBlocking {
        val catalog = source.bundle.catalog
        assertEquals(
            TraktScrobbleItem.Movie("Night Tram", 2015, mapOf("imdb" to TraktIdValue.Text("tt4150042"), "tmdb" to TraktIdValue.Number(310042))),
            TraktIdentity.of(assertNotNull(catalog.itemDetail(id("films/Night Tram (2015)/Night Tram (2015).mp4")))),
        )
        // A film whose detail carries no provider ids gives no identity, so there is nothing to
        // scrobble it by.
        assertNull(TraktIdentity.of(assertNotNull(catalog.itemDetail(id("films/Quiet Harbour (2021).mp4")))))
    }
}
