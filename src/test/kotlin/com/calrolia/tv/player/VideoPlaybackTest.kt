package com.calrolia.tv.player

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.click
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.v2.runComposeUiTest
import com.calrolia.stubs.jellyfin.JellyfinStandIn
import com.calrolia.stubs.jellyfin.makeSampleMedia
import com.calrolia.stubs.video.VideoEngineStandIn
import com.calrolia.tv.data.NextUpChain
import com.calrolia.tv.data.NextUpDecision
import com.calrolia.tv.data.NextUpEnding
import com.calrolia.tv.data.PlaybackRepository
import com.calrolia.tv.data.SkipKind
import com.calrolia.tv.data.SkipSegments
import com.calrolia.tv.data.TransportClassifier
import com.calrolia.tv.model.PlaybackFailureCopy
import com.calrolia.tv.model.UnplayableMediaException
import com.calrolia.tv.openPrefs
import com.calrolia.tv.source.MediaSourceBundle
import com.calrolia.tv.source.jellyfin.JellyfinClientProvider
import com.calrolia.tv.source.jellyfin.LibraryScopeRepository
import com.calrolia.tv.source.jellyfin.SegmentConcierge
import com.calrolia.tv.source.jellyfin.SetupController
import com.calrolia.tv.source.jellyfin.SubtitleConcierge
import com.calrolia.tv.source.jellyfin.SubtitleSetupState
import com.calrolia.tv.source.jellyfin.calroliaJellyfin
import com.calrolia.tv.source.jellyfin.jellyfinMediaSource
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.TestInstance
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Playing a video: the program's Jellyfin playback and the video engine stand-in against the Jellyfin stand-in. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class VideoPlaybackTest {
    private val media: File = Files.createTempDirectory("calrolia-media").toFile().also { makeSampleMedia(it) }
    private lateinit var server: JellyfinStandIn
    private lateinit var bundle: MediaSourceBundle
    private lateinit var provider: JellyfinClientProvider
    private val film get() = server.itemId("films/Night Tram (2015)/Night Tram (2015).mp4")!!
    private fun episode(name: String) = server.itemId("shows/Harbour Lights (2019)/Season 1/Harbour Lights $name.mp4")!!

    @BeforeAll fun start() = runBlocking {
        server = JellyfinStandIn.start(media)
        val prefs = openPrefs(Files.createTempDirectory("calrolia-config").toFile())
        val jellyfin = calroliaJellyfin(prefs)
        provider = JellyfinClientProvider(jellyfin, prefs, TransportClassifier(), isEntitled = { false })
        val setup = SetupController(jellyfin, prefs, LibraryScopeRepository(provider))
        bundle = jellyfinMediaSource(provider, setup)
        bundle.setupFlow.selectServer(server.baseUrl)
        // Signing in with a password comes after the server is selected, which it needs.
        bundle.setupFlow.signInWithPassword("alice", "alice-pass")
    }

    @AfterAll fun stop() { server.close() }

    @Test
    fun aFilmPlaysFromItsResolvedStreamAndResumesWhereItWasLeft() = runBlocking {
        val playback = bundle.playback
        val target = playback.resolve(film)!!
        assertEquals(0L, target.startPositionMs, "no start given (the sentinel) starts at the beginning")
        val engine = VideoEngineStandIn(tickMs = 20)
        engine.open(target.streamUrl, target.authHeaders, target.startPositionMs, target.runtimeMs)
        assertTrue(engine.bytesRead > 0)
        playback.reportStart(target, 0L)
        engine.seekTo(30 * 60_000L)
        Thread.sleep(150)
        assertTrue(engine.positionMs.value > 30 * 60_000L, "the position moves on with time")
        engine.pause()
        val leftAt = engine.positionMs.value
        // Progress and stop are both reported at the paused position, and that position becomes
        // the resume point.
        playback.reportProgress(target, leftAt, paused = true)
        playback.reportStopped(target, leftAt)
        engine.release()

        val resumeAt = bundle.catalog.itemDetail(film)!!.resumePositionMs
        assertEquals(leftAt, resumeAt)
        // The server keeps positions in Jellyfin ticks of 100 ns, so each millisecond is 10,000
        // ticks; for example, 1,800,000 ms is stored as 18,000,000,000.
        assertEquals(leftAt * 10_000, server.userData("alice", film).playbackPositionTicks)
        assertEquals(resumeAt, playback.resolve(film, resumeAt)!!.startPositionMs)
    }

    @Test
    fun aStreamTheServerRefusesFailsToOpen() = runBlocking {
        val target = bundle.playback.resolve(film)!!
        val wrong = target.streamUrl.replace(Regex("/Videos/[^/]+/"), "/Videos/${"0".repeat(32)}/")
        assertFailsWith<java.io.IOException> { VideoEngineStandIn().open(wrong, target.authHeaders, 0L, target.runtimeMs) }
        // The block ends in Unit so the runBlocking test does not return the caught exception as
        // its value.
        Unit
    }

    @Test
    fun stoppingNearTheEndMarksItPlayedAndStoppingEarlyKeepsNoResumePoint() = runBlocking {
        val playback: PlaybackRepository = bundle.playback
        val ep = episode("S01E03 - Fog Bell")
        val t = playback.resolve(ep)!!
        // Stopping at 95 % of the runtime marks the episode played and leaves no resume point;
        // stopping the film at 2 % also leaves none.
        playback.reportStopped(t, t.runtimeMs * 95 / 100)
        bundle.catalog.itemDetail(ep)!!.let { assertTrue(it.played); assertEquals(0L, it.resumePositionMs) }
        val f = playback.resolve(film)!!
        playback.reportStopped(f, f.runtimeMs * 2 / 100)
        assertEquals(0L, bundle.catalog.itemDetail(film)!!.resumePositionMs)
    }

    @Test
    fun theSidecarSubtitleIsOfferedAndLoaded() = runBlocking {
        val target = bundle.playback.resolve(film)!!
        val track = target.subtitles.single()
        val engine = VideoEngineStandIn()
        // Loading the single sidecar track through its URL gives its text, and selecting null
        // clears it again.
        engine.selectSubtitle(track.url, target.authHeaders)
        assertTrue(engine.subtitleText!!.contains("The last tram leaves at midnight."))
        engine.selectSubtitle(null, emptyMap())
        assertNull(engine.subtitleText)
    }

    @Test
    fun anImageSubtitleIsBurnedInByATranscodeReopenedWhereItStoodAndLeftForTheFileAgain() = runBlocking {
        val paperMoon = server.itemId("films/Paper Moon Garden (1999)/Paper Moon Garden (1999).mkv")!!
        val target = bundle.playback.resolve(paperMoon, 0L)!!
        assertFalse(target.isTranscode)
        // The PGS track is not offered as a sidecar but as one "(burned in)" choice, and pressing
        // it asks the server for a new stream.
        assertTrue(target.subtitles.isEmpty(), "the desktop player can't draw PGS")
        val choice = burnInSubtitleChoices(target).single()
        assertTrue(choice.label.endsWith("(burned in)"))
        val press = assertIs<SubtitlePress.AskTheServer>(subtitlePress(target, choice.id))
        // Resolving again at 60 s with the burn-in index gives a transcode whose URL asks the
        // server to encode that subtitle into the picture.
        val burned = bundle.playback.resolve(paperMoon, 60_000L, subtitleStreamIndex = press.selection.burnInIndex)!!
        assertTrue(burned.isTranscode)
        assertEquals(press.selection.burnInIndex, burned.burnedInSubtitleIndex)
        assertEquals(choice.id, activeSubtitleId(burned, null))
        assertTrue("SubtitleStreamIndex=${burned.burnedInSubtitleIndex}&SubtitleMethod=Encode" in burned.streamUrl)
        // The clock stays at 0, so the position does not move after open and reads exactly the
        // 60,000 ms start.
        val engine = VideoEngineStandIn(clock = { 0L })
        engine.open(burned.streamUrl, burned.authHeaders, burned.startPositionMs, burned.runtimeMs)
        assertEquals(60_000L, engine.positionMs.value)
        engine.release()
        // Subtitles off again needs the server too: the file plays as it is.
        val off = assertIs<SubtitlePress.AskTheServer>(subtitlePress(burned, null))
        val plain = bundle.playback.resolve(paperMoon, 60_000L, subtitleStreamIndex = off.selection.burnInIndex)!!
        assertFalse(plain.isTranscode)
        assertNull(plain.burnedInSubtitleIndex)
    }

    @Test
    fun aStartFailureShowsTheServersReasonWhenItHasOneElseTheCalmLine() = runBlocking {
        val track = server.itemId("music/The Placeholders/Test Pattern (2020)/02 - Sine Wave Blues.mp3")!!
        // An audio-only file fails with UnplayableMediaException and its own sentence; an unknown
        // id fails some other way and gets the general COULD_NOT_START line.
        val audioOnly = assertFailsWith<UnplayableMediaException> { bundle.playback.resolve(track) }
        assertEquals("Calrolia plays video, and this one is audio only.", PlaybackFailureCopy.forStartFailure(audioOnly))
        val gone = assertNotNull(runCatching { bundle.playback.resolve("0".repeat(32)) }.exceptionOrNull())
        assertEquals(PlaybackFailureCopy.COULD_NOT_START, PlaybackFailureCopy.forStartFailure(gone))
    }

    @Test
    fun aFilmStartsOnItsTrackInThePreferredLanguageUnlessAnotherWasChosen() = runBlocking {
        val target = bundle.playback.resolve(film)!!
        val tracks = target.audioTracks
        assertEquals(listOf("English - Original mix - 5.1 - Default", "French - Stereo"), AudioPick.choices(tracks).map { it.label })
        assertEquals(2, target.subtitles.single().serverIndex, "the second audio stream leaves the subtitle's index as it was")
        // The audio memo is cleared first so a choice remembered elsewhere cannot decide this
        // test.
        AudioChoiceMemo.clear()
        // With nothing remembered and French preferred, atStart gives the French track's ordinal,
        // and the engine switches to that track's server index, 3.
        val french = assertNotNull(AudioPick.atStart(tracks, AudioPick.defaultOrdinal(tracks), AudioChoiceMemo.recall(film), "fr"))
        val engine = VideoEngineStandIn()
        engine.open(target.streamUrl, target.authHeaders, 0L, target.runtimeMs)
        engine.selectAudio(tracks[french].serverIndex)
        assertEquals(3, engine.audioIndex)
        engine.release()
        // Remembering ordinal 0, the track already playing, makes atStart return null even though
        // French is preferred.
        AudioChoiceMemo.remember(film, 0)
        assertNull(AudioPick.atStart(tracks, AudioPick.defaultOrdinal(tracks), AudioChoiceMemo.recall(film), "fr"), "the remembered original mix beats the preference")
        AudioChoiceMemo.clear()
    }

    @Test
    fun chaptersComeFromTheServerAndASpeedUpMovesThePlayheadFaster() = runBlocking {
        val chapters = bundle.playback.chapters(film)
        assertEquals(listOf("Last stop" to 0L, "The depot" to 720_000L, "Night shift" to 1_860_000L), chapters.map { it.title to it.startMs })
        assertEquals("The depot", ChapterNavigation.next(chapters, 60_000)?.title)
        // At 722,000 ms, 2 s into "The depot", previous goes back to "Last stop"; at 730,000 ms it
        // returns to the start of "The depot".
        assertEquals("Last stop", ChapterNavigation.previous(chapters, 722_000)?.title, "just into a chapter, back goes to the one before")
        assertEquals("The depot", ChapterNavigation.previous(chapters, 730_000)?.title)
        val target = bundle.playback.resolve(film)!!
        var now = 0L
        // A tick of 60,000 ms and a clock the test moves by hand: after 1,000 ms of clock, pause
        // records a position of 1,500 ms, so the two faster steps from a new title's speed end at
        // a rate of 1.5.
        val engine = VideoEngineStandIn(tickMs = 60_000, clock = { now })
        engine.open(target.streamUrl, target.authHeaders, 0L, target.runtimeMs)
        engine.setRate(PlaybackSpeed.faster(PlaybackSpeed.faster(PlaybackSpeed.forNewTitle())))
        now += 1_000
        engine.pause()
        assertEquals(1_500L, engine.positionMs.value)
        engine.release()
    }

    @Test
    fun anEpisodeRollsIntoTheNextOneAndAFilmEndsThePlayer() = runBlocking {
        val info = bundle.playback.nextUp(episode("S01E01 - Arrival"))
        val next = assertNotNull(info.next)
        // The ids are compared with their hyphens removed, so a hyphenated and a plain form of the
        // same id match.
        assertEquals(episode("S01E02 - Low Tide").replace("-", ""), next.itemId.replace("-", ""))
        val runtime = 22 * 60_000L
        // Without autoplay the episode ends the player; an ARMED decision chains to the next
        // episode even so, and a CANCELLED one leaves even with autoplay on.
        assertIs<NextUpEnding.Leave>(NextUpChain.onNaturalEnd(runtime, info, autoPlay = false))
        assertEquals(NextUpEnding.Chain(next), NextUpChain.onNaturalEnd(runtime, info, decision = NextUpDecision.ARMED, autoPlay = false))
        assertIs<NextUpEnding.Leave>(NextUpChain.onNaturalEnd(runtime, info, decision = NextUpDecision.CANCELLED, autoPlay = true))
        assertFalse(bundle.playback.nextUp(film).next != null)
    }

    @Test
    fun aBusyServerIsWaitedOutThenTheStreamPlays() = runBlocking {
        val target = bundle.playback.resolve(film)!!
        server.refuseStreams(1, retryAfterSeconds = 3, sentence = "Two films are already playing.")
        val engine = VideoEngineStandIn()
        val e = assertFailsWith<StreamRefusedException> { engine.open(target.streamUrl, target.authHeaders, 0L, target.runtimeMs) }
        // ServerBusy.read turns the refusal's status, retry-after, content type and body into the
        // sentence and the 3-second wait.
        val refusal = assertNotNull(ServerBusy.read(e.status, e.retryAfter, e.contentType, e.body))
        assertEquals(ServerBusy.Refusal("Two films are already playing.", 3), refusal)
        // 1,500 ms into the 3-second wait, 2 seconds are shown as left; a retry is allowed from
        // 3,000 ms.
        assertEquals(2, ServerBusyWait.secondsLeft(refusal, 1_500))
        assertFalse(ServerBusyWait.mayRetry(refusal, 2_999))
        assertTrue(ServerBusyWait.mayRetry(refusal, 3_000))
        // Only one open was refused, so this second open plays.
        engine.open(target.streamUrl, target.authHeaders, 0L, target.runtimeMs)
        assertTrue(engine.isPlaying.value)
        engine.release()
    }

    @Test
    fun theIntroIsOfferedForSkippingOnlyWhileInsideIt() = runBlocking {
        val target = bundle.playback.resolve(episode("S01E01 - Arrival"))!!
        val intro = target.skipSegments.first()
        // The episode's first segment is the intro from 30 s to 90 s and its last is the credits.
        assertEquals(SkipKind.INTRO to (30_000L to 90_000L), intro.kind to (intro.startMs to intro.endMs))
        assertEquals(SkipKind.CREDITS, target.skipSegments.last().kind)
        // At 45 s, inside the intro, the prompt skips to 90 s; at 29,999 ms, or once that intro
        // was dismissed, there is no prompt.
        val prompt = assertNotNull(SkipSegments.promptAt(45_000, target.skipSegments, target.runtimeMs, enabled = true))
        assertEquals("Skip intro" to 90_000L, prompt.label to prompt.resumeMs)
        assertNull(SkipSegments.promptAt(29_999, target.skipSegments, target.runtimeMs, enabled = true))
        assertNull(SkipSegments.promptAt(45_000, target.skipSegments, target.runtimeMs, dismissed = intro, enabled = true))
        // No segment provider plugin is installed, and the offered one needs a newer server than the stand-in's 10.10.
        assertEquals("Needs a newer Jellyfin on your server", SegmentConcierge(provider).settingsLine())
        // Credits running past the end skip only to the end.
        assertEquals(21 * 60_000L, SkipSegments.promptAt(20 * 60_000L + 40_000, target.skipSegments, 21 * 60_000L, enabled = true)!!.resumeMs)
    }

    @Test
    fun aMissingSubtitleIsFoundAndDownloadedThroughTheServerOnceItsProviderIsInstalled() = runBlocking {
        val harbour = server.itemId("films/Quiet Harbour (2021).mp4")!!
        // The film starts with no subtitles, and before the provider is installed, search finds
        // none.
        assertTrue(bundle.playback.resolve(harbour)!!.subtitles.isEmpty())
        val concierge = SubtitleConcierge(provider)
        val offer = concierge.status()
        assertEquals(SubtitleSetupState.NO_PROVIDER, offer.state)
        assertTrue(offer.canInstall)
        assertEquals(SubtitleSearchOutcome.NONE_FOUND, concierge.search(harbour, "eng").outcome)
        concierge.install()
        assertEquals(SubtitleSetupState.READY, concierge.status().state)
        val found = concierge.search(harbour, "eng")
        assertEquals(SubtitleSearchOutcome.FOUND, found.outcome)
        assertEquals(SubtitleSearchOutcome.NONE_FOUND, concierge.search(harbour, "fra").outcome)
        val fetched = concierge.fetch(harbour, found.options.single().id)
        assertEquals(SubtitleFetchOutcome.ARRIVED, fetched.outcome)
        val track = bundle.playback.resolve(harbour)!!.subtitles.single()
        assertEquals(fetched.streamIndex, track.serverIndex)
        val engine = VideoEngineStandIn()
        engine.selectSubtitle(track.url, emptyMap())
        assertTrue(engine.subtitleText!!.contains("Then we walk."))
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun aTapOnTheSeekBarSeeksByTheRuntimeKnownAtTheTapNotByTheOneKnownAtAnEarlierTap() = runComposeUiTest {
        var runtime by mutableStateOf(0L)
        val seeks = mutableListOf<Long>()
        // The runtime is read into known on each composition, so the seek lambda uses the runtime
        // of the latest composition; a seek records the tapped fraction times known.
        setContent { val known = runtime; ScrubBar(0f, {}, { f -> seeks += (f * known).toLong() }, {}) }
        // A tap while the runtime is not known yet, then one once it is.
        onRoot().performTouchInput { click(center) }
        runtime = 90 * 60_000L
        waitForIdle()
        // waitForIdle lets the new runtime recompose before this tap, so the centre tap at 0.5 of
        // 5,400,000 ms seeks to 2,700,000 ms, while the first tap, with runtime 0, gave 0.
        onRoot().performTouchInput { click(center) }
        assertEquals(listOf(0L, 45 * 60_000L), seeks)
    }
}
