package com.calrolia.tv.source.emby

import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import com.calrolia.stubs.emby.EmbyStandIn
import com.calrolia.stubs.jellyfin.makeSampleMedia
import com.calrolia.tv.comics.ComicRef
import com.calrolia.tv.comics.reader.ComicOpenOutcome
import com.calrolia.tv.data.AppPrefs
import com.calrolia.tv.data.TransportClassifier
import com.calrolia.tv.embyMediaSource
import com.calrolia.tv.model.MediaCard
import com.calrolia.tv.offline.DownloadQuality
import com.calrolia.tv.offline.Negotiation
import com.calrolia.tv.openPrefs
import com.calrolia.tv.remote.AccountStore
import com.calrolia.tv.source.BackendKind
import com.calrolia.tv.source.MediaSourceBundle
import com.calrolia.tv.source.SyncOutcome
import java.io.File
import java.net.InetAddress
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.TestInstance
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue

/** The Emby backend as the program joins it ([embyMediaSource]) against the Emby stand-in. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class EmbyBackendTest {
    /**
     * The sample media is created once per class instance, and PER_CLASS makes one instance shared
     * by every test.
     */
    private val media: File = Files.createTempDirectory("calrolia-media").toFile().also { makeSampleMedia(it) }
    /**
     * Set in start() before any test runs.
     */
    private lateinit var server: EmbyStandIn

    /**
     * The discovery port is given as 0. The discovery test reads the port in use from
     * server.discoveryPort instead of assuming a number.
     */
    @BeforeAll fun start() { server = EmbyStandIn.start(media, discoveryPort = 0) }
    @AfterAll fun stop() { server.close() }

    /**
     * Holds the handles the tests need next to the bundle: prefs for stored state, and the
     * classifier so one test can force the away path.
     */
    private class Source(val prefs: AppPrefs, val classifier: TransportClassifier, val bundle: MediaSourceBundle)

    /**
     * Every call uses a new config directory, so no source sees another's stored connection.
     * Comics go under that same directory.
     */
    private fun newSource(entitled: Boolean = false): Source {
        val dir = Files.createTempDirectory("calrolia-config").toFile()
        val prefs = openPrefs(dir)
        val classifier = TransportClassifier()
        return Source(prefs, classifier, embyMediaSource(prefs, classifier, { entitled }, File(dir, "comics")))
    }

    /**
     * Each call returns a new source signed in as alice. The tests use this to read state back
     * through a fresh session.
     */
    private fun signedIn(entitled: Boolean = false): Source = newSource(entitled).also {
        runBlocking {
            it.bundle.setupFlow.selectServer(server.baseUrl)
            it.bundle.setupFlow.signInWithPassword("alice", "alice-pass")
        }
    }

    /**
     * Finds a library by name, ignoring case, and lists up to 300 of its children with no item
     * type given.
     */
    private suspend fun Source.library(name: String): List<MediaCard> =
        bundle.catalog.allChildren(bundle.catalog.libraries().first { it.name.equals(name, ignoreCase = true) }.id, 300, null)

    /**
     * Requests only bytes 0 to 15 and returns the HTTP status, so 206 means the range was served
     * with the given headers accepted.
     */
    private fun fetch(url: String, headers: Map<String, String>): Int =
        OkHttpClient().newCall(Request.Builder().url(url).apply { headers.forEach { (k, v) -> header(k, v) } }.header("Range", "bytes=0-15").build())
            .execute().use { it.code }

    @Test
    fun typedAddressAndPasswordSignInStoreAnEmbyConnectionAndListTheLibraries() = runBlocking {
        val s = signedIn()
        val stored = s.prefs.connection()!!
        assertEquals(BackendKind.EMBY, stored.backendKind)
        assertEquals(server.baseUrl, stored.serverUrl)
        assertEquals(server.server.userId("alice"), stored.userId)
        val names = s.bundle.catalog.libraries().map { it.name.lowercase() }.toSet()
        // The libraries are expected to match the top-level folders of the sample media, compared
        // in lower case.
        assertEquals(media.listFiles()!!.filter { it.isDirectory }.map { it.name.lowercase() }.toSet(), names)
        assertEquals("alice", s.bundle.catalog.currentUserName())
    }

    @Test
    fun aWrongPasswordOrNoServerIsRefusedInTheUsersWords() = runBlocking {
        val flow = newSource().bundle.setupFlow
        // Signing in before any server is chosen fails with EmbySetupException, which maps to the
        // NO_SERVER_CHOSEN message.
        val none = assertFailsWith<EmbySetupException> { flow.signInWithPassword("alice", "alice-pass") }
        assertEquals(EmbySetupFlow.NO_SERVER_CHOSEN, flow.signInErrorMessage(none))
        flow.selectServer(server.baseUrl)
        val refused = assertFailsWith<EmbyServerException> { flow.signInWithPassword("alice", "wrong") }
        assertEquals(EmbySetupFlow.BAD_CREDENTIALS, flow.signInErrorMessage(refused))
        // Binding port 0 and closing it right away yields a local port that is most likely unused,
        // so nothing answers there.
        flow.selectServer("http://127.0.0.1:" + java.net.ServerSocket(0).use { it.localPort })
        // Any Throwable is accepted here; the check is that signInErrorMessage maps it to
        // UNREACHABLE.
        val unreachable = assertFailsWith<Throwable> { flow.signInWithPassword("alice", "alice-pass") }
        assertEquals(EmbySetupFlow.UNREACHABLE, flow.signInErrorMessage(unreachable))
    }

    @Test
    fun discoveryFindsTheServerThatAnswersWhoIsEmbyServer() {
        val found = probeEmbyServers(1_500, 1, port = server.discoveryPort!!, targets = { listOf(InetAddress.getLoopbackAddress()) })
        assertEquals(listOf(server.server.serverId), found.map { it.serverId })
        assertEquals(server.baseUrl, found.single().baseUrl)
    }

    @Test
    fun browseOpensATitleAndMarkingItWatchedReachesTheServer() = runBlocking {
        val s = signedIn()
        val films = s.library("films")
        assertTrue(films.isNotEmpty() && films.all { it.posterUrl?.startsWith(server.baseUrl) == true }, films.toString())
        // An unplayed film is chosen so that the mark-watched step below makes a visible change.
        val film = films.first { !it.played }
        val detail = s.bundle.catalog.itemDetail(film.id, 1280, 300)!!
        assertEquals(film.title, detail.title)
        assertFalse(detail.played)
        s.bundle.catalog.markWatched(film.id)
        // Reading through a newly signed-in source shows that the watched flag is stored on the
        // server and is not only held by s.
        assertTrue(signedIn().bundle.catalog.itemDetail(film.id, 1280, 300)!!.played)
        s.bundle.catalog.markUnwatched(film.id)
        assertFalse(signedIn().bundle.catalog.itemDetail(film.id, 1280, 300)!!.played)
    }

    @Test
    fun aFilmPlaysWithTheTokenInTheHeadersAndItsStopIsRecorded() = runBlocking {
        val s = signedIn()
        val film = s.library("films").first()
        val target = s.bundle.playback.resolve(film.id, 0L)!!
        // The stream URL must not carry api_key; the token travels only in authHeaders.
        assertFalse("api_key" in target.streamUrl, target.streamUrl)
        assertEquals(206, fetch(target.streamUrl, target.authHeaders))
        // The same URL with no headers is rejected with 401, which shows the headers are what
        // authorize it.
        assertEquals(401, fetch(target.streamUrl, emptyMap()))
        s.bundle.playback.reportStart(target, 0L)
        // For example, a runtime of 5_400_000 ms gives a stop position of 2_700_000 ms, which the
        // fresh session must read back as its resume position.
        val halfway = target.runtimeMs / 2
        s.bundle.playback.reportStopped(target, halfway)
        val resumed = signedIn().bundle.catalog.itemDetail(film.id, 1280, 300)!!
        assertEquals(halfway, resumed.resumePositionMs)
    }

    @Test
    fun anAlbumsTracksStreamThroughTheUniversalAudioRoute() = runBlocking {
        val s = signedIn()
        var level = s.library("music")
        // Keeps descending into the first child, passing its item type, until the first entry is
        // not a folder; that entry is a track.
        while (level.first().isFolder) level = s.bundle.catalog.allChildren(level.first().id, 300, level.first().itemType)
        val track = level.first()
        assertEquals("Audio", track.itemType)
        val target = s.bundle.audio.stream(track.id, 1_000L, 0L)!!
        // The audio URL must take the universal route for that track id and still serve a range
        // with the auth headers.
        assertTrue("/Audio/${track.id}/universal" in target.streamUrl, target.streamUrl)
        assertEquals(206, fetch(target.streamUrl, target.authHeaders))
    }

    @Test
    fun aComicOpensWithItsPages() = runBlocking {
        val s = signedIn()
        // Picks a comic card whose title starts with "Space Cat" and that carries a ComicRef.
        val comic = s.library("comics").first { it.comic != null && it.title.startsWith("Space Cat") }
        val opened = s.bundle.comicReader!!.open(comic.comic!!)
        assertTrue(assertIs<ComicOpenOutcome.Ready>(opened).reading.pageCount > 0)
        // A ComicRef that names a film file is refused instead of opened.
        assertIs<ComicOpenOutcome.Refused>(s.bundle.comicReader!!.open(ComicRef(comic.id, "film.mkv", null)))
        // Unit makes the runBlocking body return Unit instead of the last assertion's value.
        Unit
    }

    @Test
    fun aDownloadAwayFromHomeIsRefusedUntilTheAccountIsPaid() = runBlocking {
        val s = signedIn(entitled = false)
        val film = s.library("films").first()
        // The download source is built by hand from the bundle's session provider and the desktop
        // wiring, so the test can call negotiate directly.
        val downloads = EmbyDownloadSource(
            s.bundle.sessionProvider as EmbyMediaSessionProvider,
            EmbyDownloadWiring.deviceProfile(EmbyPlatform.DESKTOP, null, null),
            EmbyDownloadWiring.playableContainers(EmbyPlatform.DESKTOP),
            EmbyDownloadWiring.playableVideoCodecs(EmbyPlatform.DESKTOP),
            EmbyDownloadWiring.playableAudioCodecs(EmbyPlatform.DESKTOP),
        )
        // On the home path with no entitlement, negotiation succeeds and its URL serves a range
        // with the returned headers.
        val home = assertIs<Negotiation.Ready>(downloads.negotiate(film.id, DownloadQuality.entries.first()))
        assertEquals(206, fetch(home.url, home.headers))
        // Forcing the classifier to report a remote connection takes the away path with the same
        // unentitled account.
        s.classifier.forceRemote = true
        val away = assertIs<Negotiation.Refused>(downloads.negotiate(film.id, DownloadQuality.entries.first()))
        // The refusal is not retryable, so retrying the same request is not expected to help.
        assertFalse(away.retryable)
    }

    @Test
    fun theProUnlockAnswersWhatTheAccountSays() = runBlocking {
        val dir = Files.createTempDirectory("calrolia-account").toFile()
        // An AccountStore on a fresh DataStore file starts out not entitled.
        val store = AccountStore(PreferenceDataStoreFactory.create { File(dir, "account.preferences_pb") })
        assertFalse(ProEntitlement.isUnlocked(store))
        store.saveEntitled(true)
        assertTrue(ProEntitlement.isUnlocked(store))
        assertFalse(ProEntitlement.isUnlocked(null)) // the program's own account: no control plane here
    }

    @Test
    fun theAwayIdentityIsMintedByAnAdministratorOnlyAndItsTokenWorksUntilRemoved() = runBlocking {
        // A separate source signed in as bob, to show that his session cannot mint the away
        // identity.
        val bob = newSource().also { it.bundle.setupFlow.selectServer(server.baseUrl); it.bundle.setupFlow.signInWithPassword("bob", "bob-pass") }
        assertFailsWith<IllegalStateException> { EmbyRemoteIdentity(bob.bundle.sessionProvider as EmbyMediaSessionProvider).ensureRemoteUser() }
        val identity = EmbyRemoteIdentity(signedIn().bundle.sessionProvider as EmbyMediaSessionProvider)
        // With alice's session, the first call creates the away user, named "Calrolia Remote".
        val minted = identity.ensureRemoteUser()
        assertTrue(minted.created && identity.remoteUserExists())
        assertEquals("Calrolia Remote", minted.userName)
        // A token minted from the returned credential must authenticate until the user is removed.
        val token = identity.mintAccessToken(minted.credential, "test")
        assertTrue(identity.tokenWorks(token))
        // A second call finds the existing user and reports created as false instead of adding
        // another.
        assertFalse(identity.ensureRemoteUser().created)
        assertTrue(identity.removeRemoteUser())
        assertFalse(identity.remoteUserExists())
    }

    @Test
    fun aTitleWatchedAtHomeIsWatchedForTheAwayIdentityAfterASync() = runBlocking {
        val s = signedIn()
        val sessions = s.bundle.sessionProvider as EmbyMediaSessionProvider
        val identity = EmbyRemoteIdentity(sessions)
        val away = identity.ensureRemoteUser()
        // Storing the away user's id and credential in prefs is what makes the sync below report
        // as configured.
        s.prefs.saveScopedRemoteUser(away.userId, away.credential)
        // The sync gets a baseline file in a fresh temp directory and the runBlocking coroutine
        // scope.
        val sync = EmbyMediaSource.watchSync(sessions, s.prefs, File(Files.createTempDirectory("calrolia-sync").toFile(), "baseline.json"), this)
        assertTrue(sync.isConfigured())
        // One sync runs before the change, so the sync after marking the film watched is the one
        // that must carry the change across.
        assertIs<SyncOutcome.Synced>(sync.syncNow())
        val film = s.library("films").last()
        s.bundle.catalog.markWatched(film.id)
        assertIs<SyncOutcome.Synced>(sync.syncNow())
        val awayConn = EmbyConnection(server.baseUrl, identity.mintAccessToken(away.credential, "check"), "test-device")
        // Reads the film directly as the away user, using a token minted from its credential. The
        // item's userData must show it as played.
        val seen = EmbyJson.decode(EmbyItem.serializer(), awayConn.getJson("/Users/${away.userId}/Items/${film.id}"))
        assertTrue(seen.userData!!.played, seen.toString())
        assertTrue(identity.removeRemoteUser())
    }
}
