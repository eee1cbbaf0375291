package com.calrolia.tv.player

import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import com.calrolia.stubs.controlplane.ControlPlaneStandIn
import com.calrolia.stubs.jellyfin.JellyfinStandIn
import com.calrolia.stubs.jellyfin.makeSampleMedia
import com.calrolia.stubs.video.VideoEngineStandIn
import com.calrolia.tv.account.markPaidForTest
import com.calrolia.tv.data.AppPrefs
import com.calrolia.tv.data.AwayQuality
import com.calrolia.tv.data.RemoteRungs
import com.calrolia.tv.data.StarvationRule
import com.calrolia.tv.data.Transport
import com.calrolia.tv.data.TransportClassifier
import com.calrolia.tv.awayClassifier
import com.calrolia.tv.entitledBy
import com.calrolia.tv.openPrefs
import com.calrolia.tv.remote.AccountStore
import com.calrolia.tv.remote.CalroliaAccount
import com.calrolia.tv.remote.ControlPlaneClient
import com.calrolia.tv.source.MediaSourceBundle
import com.calrolia.tv.source.jellyfin.JellyfinClientProvider
import com.calrolia.tv.source.jellyfin.LibraryScopeRepository
import com.calrolia.tv.source.jellyfin.SetupController
import com.calrolia.tv.source.jellyfin.calroliaJellyfin
import com.calrolia.tv.source.jellyfin.jellyfinMediaSource
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.TestInstance
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/**
 * Watching away from home on a paid account: the program's Jellyfin playback, forced remote, against
 * the Jellyfin stand-in, and the video engine stand-in on a link slower than the start cap.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class AwayPlaybackTest {
    private val media: File = Files.createTempDirectory("calrolia-media").toFile().also { makeSampleMedia(it) }
    private lateinit var server: JellyfinStandIn
    private lateinit var cp: ControlPlaneStandIn
    private lateinit var bundle: MediaSourceBundle
    private lateinit var prefs: AppPrefs
    private lateinit var classifier: TransportClassifier

    @BeforeAll fun start() = runBlocking {
        server = JellyfinStandIn.start(media)
        cp = ControlPlaneStandIn.start(log = {})
        val dir = Files.createTempDirectory("calrolia-config").toFile()
        val store = AccountStore(PreferenceDataStoreFactory.create { File(dir, "account.preferences_pb") })
        val account = CalroliaAccount(ControlPlaneClient(cp.baseUrl), store, "PC")
        account.requestCode("away@example.com")
        account.verify("away@example.com", cp.sentCode("away@example.com")!!)
        cp.markPaidForTest("away@example.com")
        account.refresh()
        prefs = openPrefs(dir)
        classifier = awayClassifier(prefs) // as the program's start builds it
        val jellyfin = calroliaJellyfin(prefs)
        val provider = JellyfinClientProvider(jellyfin, prefs, classifier, isEntitled = entitledBy(store))
        val setup = SetupController(jellyfin, prefs, LibraryScopeRepository(provider))
        bundle = jellyfinMediaSource(provider, setup, classifier)
        bundle.setupFlow.selectServer(server.baseUrl)
        bundle.setupFlow.signInWithPassword("alice", "alice-pass")
        // Every library may be watched away from home: this provisions the server's scoped user.
        setup.saveReachableLibraries(bundle.catalog.libraries().map { it.id }.toSet())
        classifier.forceRemote = true
    }

    @AfterAll fun stop() { server.close(); cp.close() }

    private fun film(name: String) = server.itemId("films/$name")!!

    @Test
    fun aRemotePlayThatKeepsStallingStepsDownAndGoesOnWhereItStood() = runBlocking {
        val nightTram = film("Night Tram (2015)/Night Tram (2015).mp4")
        val first = bundle.playback.resolve(nightTram, 600_000L)!!
        // The 64 KiB probe is too short to trust, so Auto starts at the standard cap, under the film's 8 Mbps.
        assertEquals(RemoteRungs.STANDARD_BPS, first.capBps)
        assertTrue(first.isTranscode)
        // A 3 Mbps link, and time running twenty times as fast, for the engine and the stall samples alike;
        // each wait for the buffer lasts long enough (4 s of media) to be seen between samples.
        val began = System.currentTimeMillis()
        val clock = { began + (System.currentTimeMillis() - began) * 20 }
        val engine = VideoEngineStandIn(tickMs = 5, clock = clock, linkBps = 3_000_000L, rebufferMs = 4_000L)
        engine.open(first.streamUrl, first.authHeaders, first.startPositionMs, first.runtimeMs)
        assertEquals(RemoteRungs.STANDARD_BPS, engine.streamBps)
        val away = assertNotNull(AwayStepDown.forRemote(first, classifier))
        var step: StarvationRule.StepDown? = null
        while (step == null && clock() - began < StarvationRule.REBUFFER_WINDOW_MS) {
            delay(10)
            step = away.sample(clock(), engine.positionMs.value, engine.isPlaying.value)
        }
        val stalledAt = engine.positionMs.value
        assertEquals(StarvationRule.StepDown(RemoteRungs.MIDDLE_BPS, StarvationRule.Reason.STALLED_TWICE), step)
        assertTrue(stalledAt > 600_000L)

        val lower = assertNotNull(away.stepDown(bundle.playback, classifier, engine, step!!, stalledAt, clock()))
        assertEquals(RemoteRungs.MIDDLE_BPS, lower.capBps)
        assertEquals(lower.streamUrl, engine.openedUrl)
        assertEquals(stalledAt, engine.positionMs.value)
        // Auto chose the cap, so the next play on this network starts at the lower rung, after a restart too.
        assertEquals(RemoteRungs.MIDDLE_BPS, classifier.capBps())
        withTimeout(5_000) { while (prefs.remoteLinkMemory() != classifier.links.encode()) delay(10) } // kept as it changes
        assertEquals(RemoteRungs.MIDDLE_BPS, awayClassifier(prefs).capBps(Transport.REMOTE))
        // At 2.5 Mbps the 3 Mbps link keeps up: after the start-up buffer it plays on without stalling.
        val next = assertNotNull(AwayStepDown.forRemote(lower, classifier))
        val until = clock() + 20_000L
        while (clock() < until) {
            delay(10)
            assertNull(next.sample(clock(), engine.positionMs.value, engine.isPlaying.value))
        }
        assertTrue(engine.positionMs.value > stalledAt + 10_000L)
        engine.release()
    }

    @Test
    fun aBurnedInSubtitleStaysBurnedInAtTheLowerRung() = runBlocking {
        // A fixed quality, so the step is not remembered for the network the other plays start on.
        classifier.awayQuality = AwayQuality.STANDARD
        try {
            val paperMoon = film("Paper Moon Garden (1999)/Paper Moon Garden (1999).mkv")
            val burned = bundle.playback.resolve(paperMoon, 0L, subtitleStreamIndex = 2)!!
            assertEquals(2, burned.burnedInSubtitleIndex)
            val engine = VideoEngineStandIn()
            val step = StarvationRule.StepDown(RemoteRungs.nextDown(burned.capBps!!)!!, StarvationRule.Reason.STALLED_TWICE)
            val lower = assertNotNull(AwayStepDown.forRemote(burned, classifier)!!.stepDown(bundle.playback, classifier, engine, step, 60_000L, System.currentTimeMillis()))
            assertEquals(step.toCapBps, lower.capBps)
            assertEquals(2, lower.burnedInSubtitleIndex)
            engine.release()
        } finally {
            classifier.awayQuality = AwayQuality.AUTO
        }
    }

    @Test
    fun aDirectPlayThatCannotGoLowerKeepsItsStream() = runBlocking {
        // The stand-in knows no bitrate for this file: it is played as it is, at any cap.
        val paperMoon = film("Paper Moon Garden (1999)/Paper Moon Garden (1999).mkv")
        val target = bundle.playback.resolve(paperMoon, 0L)!!
        val engine = VideoEngineStandIn()
        engine.open(target.streamUrl, target.authHeaders, 0L, target.runtimeMs)
        val away = assertNotNull(AwayStepDown.forRemote(target, classifier))
        val step = StarvationRule.StepDown(RemoteRungs.nextDown(target.capBps!!)!!, StarvationRule.Reason.STALLED_TWICE)
        assertNull(away.stepDown(bundle.playback, classifier, engine, step, 60_000L, System.currentTimeMillis()))
        assertEquals(target.streamUrl, engine.openedUrl)
        engine.release()
    }
}
