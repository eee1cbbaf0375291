package com.calrolia.tv.offline

import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import com.calrolia.stubs.controlplane.ControlPlaneStandIn
import com.calrolia.stubs.jellyfin.JellyfinStandIn
import com.calrolia.stubs.jellyfin.makeSampleMedia
import com.calrolia.tv.account.markPaidForTest
import com.calrolia.tv.DetailDownloads
import com.calrolia.tv.data.AppPrefs
import com.calrolia.tv.data.TransportClassifier
import com.calrolia.tv.journalled
import com.calrolia.tv.openDownloads
import com.calrolia.tv.openPrefs
import com.calrolia.tv.withLocalCopies
import com.calrolia.tv.entitledBy
import com.calrolia.tv.remote.AccountStore
import com.calrolia.tv.remote.CalroliaAccount
import com.calrolia.tv.remote.ControlPlaneClient
import com.calrolia.tv.remote.EntitlementGuard
import com.calrolia.tv.standDownWhenLapsed
import com.calrolia.tv.source.MediaSourceBundle
import com.calrolia.tv.source.jellyfin.JellyfinClientProvider
import com.calrolia.tv.source.jellyfin.JellyfinDownloadSource
import com.calrolia.tv.source.jellyfin.LibraryScopeRepository
import com.calrolia.tv.source.jellyfin.SetupController
import com.calrolia.tv.source.jellyfin.calroliaJellyfin
import com.calrolia.tv.source.jellyfin.jellyfinMediaSource
import java.io.File
import java.net.URI
import java.nio.file.Files
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.TestInstance
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFails
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue

/**
 * Offline downloads: the program's DownloadManager, Jellyfin download source and HTTP transport against the
 * Jellyfin stand-in. Only this test code sets the account to paid (`isEntitled = { true }`).
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class DownloadsJobsTest {
    private val media: File = Files.createTempDirectory("calrolia-media").toFile().also { makeSampleMedia(it) }
    /**
     * The film that start overwrites with random bytes; every downloaded copy is compared with
     * this file.
     */
    private val filmPath = "films/Night Tram (2015)/Night Tram (2015).mp4"
    private lateinit var server: JellyfinStandIn
    private lateinit var provider: JellyfinClientProvider
    private lateinit var bundle: MediaSourceBundle
    private val prefs = openPrefs(Files.createTempDirectory("calrolia-config").toFile())
    /**
     * Background work of the downloads and the detail page runs here, outside each test's
     * runBlocking.
     */
    private val scope = CoroutineScope(Dispatchers.Default)
    /**
     * Looked up by path on each use, so it only works after start.
     */
    private val film get() = server.itemId(filmPath)!!

    /**
     * With the PER_CLASS lifecycle this runs once, and the server, provider and bundle are shared
     * by all tests.
     */
    @BeforeAll fun start() = runBlocking {
        // A film big enough to be cut off mid-transfer.
        File(media, filmPath).writeBytes(Random(7).nextBytes(32 * 1024 * 1024))
        server = JellyfinStandIn.start(media)
        val jellyfin = calroliaJellyfin(prefs)
        // The provider itself is not entitled; whether downloads are paid is set per downloads
        // instance.
        provider = JellyfinClientProvider(jellyfin, prefs, TransportClassifier(), isEntitled = { false })
        val setup = SetupController(jellyfin, prefs, LibraryScopeRepository(provider))
        bundle = jellyfinMediaSource(provider, setup)
        bundle.setupFlow.selectServer(server.baseUrl)
        bundle.setupFlow.signInWithPassword("alice", "alice-pass")
    }

    @AfterAll fun stop() { server.close() }

    /**
     * Each call gets a fresh download root and, by default, fresh settings, which are read through
     * downloadSettings.
     */
    private fun downloads(paid: Boolean, settings: AppPrefs = openPrefs(Files.createTempDirectory("calrolia-settings").toFile())) =
        openDownloads(prefs, provider, isEntitled = { paid }, scope, root = Files.createTempDirectory("calrolia-downloads").toFile(), settings = settings::downloadSettings)

    @Test
    fun theDownloadSettingsKeptInAppPrefsChooseTheQualityAndTrimASeriesToItsNewestEpisodes() = runBlocking {
        val settings = openPrefs(Files.createTempDirectory("calrolia-settings").toFile())
        // The saved settings must read back equal before they drive a download.
        settings.saveDownloadSettings(DownloadSettings(defaultQuality = DownloadQuality.LOW, keepLastEpisodes = 1))
        assertEquals(DownloadSettings(defaultQuality = DownloadQuality.LOW, keepLastEpisodes = 1), settings.downloadSettings())
        val d = downloads(paid = true, settings)
        val season = bundle.catalog.itemDetail(server.itemId("shows/Harbour Lights (2019)/Season 1")!!)!!
        // A null answer means the season was accepted; every queued item takes LOW from the
        // settings.
        assertNull(DetailDownloads(d, bundle.catalog, scope).request(season))
        assertEquals(setOf(DownloadQuality.LOW), d.manager.catalog().items.values.map { it.quality }.toSet())
        // Once the queue has run, keepLastEpisodes = 1 leaves only the newest episode, number 3.
        d.manager.runQueue()
        val kept = d.manager.catalog().items.values.single()
        assertEquals(3, kept.episodeNumber, "only the newest of the three episodes stays")
    }

    @Test
    fun aPaidAccountDownloadsAFilmAndASeasonFromTheDetailPage() = runBlocking {
        val d = downloads(paid = true)
        val page = DetailDownloads(d, bundle.catalog, scope)
        // A null answer means the request was accepted.
        assertNull(page.request(bundle.catalog.itemDetail(film)!!))
        val seasonId = server.itemId("shows/Harbour Lights (2019)/Season 2")!!
        assertNull(page.request(bundle.catalog.itemDetail(seasonId)!!))
        // The film and the two episodes of Season 2 make three completed downloads.
        assertEquals(3, d.manager.runQueue())
        // Each copy must equal its source byte for byte.
        assertContentEquals(File(media, filmPath).readBytes(), d.manager.completedFile(bundle.catalog.itemDetail(film)!!.id)!!.readBytes())
        for (name in listOf("S02E01 - New Moorings", "S02E02 - The Long Pier")) {
            val path = "shows/Harbour Lights (2019)/Season 2/Harbour Lights $name.mp4"
            val copy = d.manager.completedFile(bundle.catalog.itemDetail(server.itemId(path)!!)!!.id)!!
            assertContentEquals(File(media, path).readBytes(), copy.readBytes(), name)
        }
    }

    @Test
    fun anUnpaidAccountIsRefusedAndNothingIsFetched() = runBlocking {
        val d = downloads(paid = false)
        // Unpaid, the request gets the NOT_UNLOCKED note, nothing is queued, and pump reports
        // Blocked.
        val note = DetailDownloads(d, bundle.catalog, scope).request(bundle.catalog.itemDetail(film)!!)
        assertEquals(DownloadGate.NOT_UNLOCKED, note)
        assertTrue(d.manager.catalog().items.isEmpty())
        assertIs<PumpResult.Blocked>(d.manager.pump())
        // Makes the runBlocking body, and so the test method, return Unit instead of the value of
        // assertIs.
        Unit
    }

    @Test
    fun anUnlockThatLapsesStandsTheQueuedDownloadsDown() = runBlocking {
        ControlPlaneStandIn.start(log = {}).use { cp ->
            val email = "lapse@example.com"
            // A throwaway store: verify with the code the control plane sent signs in, the account
            // is then marked paid, and refresh picks that up.
            val store = AccountStore(PreferenceDataStoreFactory.create { File(Files.createTempDirectory("calrolia-account").toFile(), "account.preferences_pb") })
            val account = CalroliaAccount(ControlPlaneClient(cp.baseUrl), store, "PC")
            account.requestCode(email)
            account.verify(email, cp.sentCode(email)!!)
            cp.markPaidForTest(email)
            account.refresh()
            // Entitlement is read from the store, so it follows the account's paid state.
            val d = openDownloads(prefs, provider, isEntitled = entitledBy(store), scope, root = Files.createTempDirectory("calrolia-downloads").toFile())
            assertNull(DetailDownloads(d, bundle.catalog, scope).request(bundle.catalog.itemDetail(film)!!))
            cp.markPaidForTest(email, paid = false) // the unlock lapses
            // Runs in the background until cancelled; after the lapse it stands the manager down
            // and pauses the queued film.
            val guard = launch { EntitlementGuard(ControlPlaneClient(cp.baseUrl), store, bundle.sessionProvider).standDownWhenLapsed(d.manager) }
            // The stand-down is flagged before the paused state is saved: wait for both.
            withTimeout(10_000) { while (!d.manager.standDown || d.manager.catalog().items.values.single().state != DownloadState.PAUSED) delay(10) }
            guard.cancel()
            assertEquals(DownloadState.PAUSED, d.manager.catalog().items.values.single().state)
        }
    }

    @Test
    fun aTransferCutByAServerRestartResumesAndTheCopyPlaysAndIsReportedWhileTheServerIsAway() = runBlocking {
        val offsets = mutableListOf<Long>()
        var cut = false
        // Small chunks give many progress callbacks, so the cut falls soon after the first MiB.
        val http = HttpDownloadTransport(chunkBytes = 16 * 1024)
        // The real transport, with the server switched off once a third of the film has arrived.
        val transport = object : DownloadTransport by http {
            override suspend fun fetch(url: String, headers: Map<String, String>, fromOffset: Long, into: File, onBytes: suspend (Long) -> Unit): TransferOutcome {
                // Records each attempt's start offset, which is checked after the download
                // completes.
                offsets += fromOffset
                // The first resume finds the server busy: a 503 with Retry-After.
                if (offsets.size == 2) server.refuseStreams(1)
                return http.fetch(url, headers, fromOffset, into) { n ->
                    if (!cut && n > 1024 * 1024) { cut = true; server.stopServing() }
                    onBytes(n)
                }
            }
        }
        // A hand-moved clock, so backoffs pass without waiting.
        var now = 1_000_000L
        val root = Files.createTempDirectory("calrolia-downloads").toFile()
        val manager = DownloadManager(
            root = root,
            source = JellyfinDownloadSource(provider),
            transport = transport,
            identity = { prefs.connection().let { OfflineIdentity(it?.serverUrl, it?.userId) } },
            isEntitled = { true },
            clock = { now },
        )
        val detail = bundle.catalog.itemDetail(film)!!
        val film = detail.id
        assertIs<RequestOutcome.Queued>(manager.request(detail.asDownloadRequest()))
        // The server is brought back whether or not pump throws.
        val first = try { manager.pump() } finally { if (cut) server.serveAgain() }
        assertIs<PumpResult.Failed>(first)
        // The cut leaves the row queued, with part of the film on disk: at least 1 byte and less
        // than the full length.
        val partial = manager.entry(film)!!
        assertEquals(DownloadState.QUEUED, partial.state)
        assertTrue(partial.bytesOnDisk in 1..<File(media, filmPath).length(), "part of the film is kept: ${partial.bytesOnDisk}")
        // now has not moved, so the retry is not due yet.
        assertEquals(PumpResult.Idle, manager.pump(), "the retry waits for its backoff")
        now += DownloadQueue.backoffMs(1)
        // After the first backoff, the retry meets the 503 and fails, but the row stays queued.
        assertIs<PumpResult.Failed>(manager.pump())
        assertEquals(DownloadState.QUEUED, manager.entry(film)!!.state, "a busy server is asked again later, not given up on")
        // After the second backoff, the third attempt completes.
        now += DownloadQueue.backoffMs(2)
        assertIs<PumpResult.Completed>(manager.pump())
        // The first fetch starts at 0, and both resumes start where the cut left off; any fetch
        // after those is for subtitles.
        assertEquals(listOf(0L, partial.bytesOnDisk, partial.bytesOnDisk), offsets.take(3), "each later attempt continued where the first stopped (then the subtitles)")
        assertContentEquals(File(media, filmPath).readBytes(), manager.completedFile(film)!!.readBytes())

        // Away from the server, on the program's next start over these downloads: the local copy plays, and
        // watching it and a watched mark on the detail page are kept for later.
        val d = coroutineScope { openDownloads(prefs, provider, isEntitled = { true }, this, root = root) }
        val episode = bundle.catalog.itemDetail(server.itemId("shows/Harbour Lights (2019)/Season 1/Harbour Lights S01E02 - Low Tide.mp4")!!)!!.id
        // With the server off, playback resolves to the local copy, whose file URL holds the same
        // bytes as the source.
        server.stopServing()
        try {
            val playback = withLocalCopies(bundle, d).playback
            val target = playback.resolve(film, -1L, null, null)!!
            assertContentEquals(File(media, filmPath).readBytes(), File(URI(target.streamUrl)).readBytes())
            // Stopping at 20 minutes is recorded while the server is away.
            playback.reportStopped(target, 20 * 60_000L)
            // Marking watched throws while the server is away, yet the mark is kept: the server
            // shows the episode played after the next start.
            assertFails { journalled(bundle.catalog, d).markWatched(episode) }
        } finally {
            server.serveAgain()
        }
        // The start after the server is back settles both with it.
        coroutineScope { openDownloads(prefs, provider, isEntitled = { true }, this, root = root) }
        // 20 minutes is 1 200 000 ms, which at 10 000 ticks per ms is 12 000 000 000 ticks.
        assertEquals(20 * 60_000L * 10_000L, server.userData("alice", film).playbackPositionTicks)
        assertTrue(server.userData("alice", episode).played)
    }
}
