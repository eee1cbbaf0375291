/*
 * Plays one video item at a time and chains into following episodes on the same engine. A load
 * effect keyed by the current item and a retry counter clears the old state, resolves a stream,
 * opens it and then reports progress in a loop. Later effects watch for stalls away from home,
 * report pauses and stop the stream that played. The skip chip, next-up card, paused menus and
 * subtitle finder run off the same target and playhead. Reports that must outlive the screen go to
 * a process-wide scope, and key handling goes through the pause screensaver before the player's
 * own bindings.
 */
package com.calrolia.tv

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.LocalAwtWindow
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calrolia.stubs.video.VideoEngineStandIn
import com.calrolia.tv.data.NextUpChain
import com.calrolia.tv.data.NextUpDecision
import com.calrolia.tv.data.NextUpEnding
import com.calrolia.tv.data.NextUpInfo
import com.calrolia.tv.data.NextUpPress
import com.calrolia.tv.data.NextUpSurface
import com.calrolia.tv.data.PlaybackTarget
import com.calrolia.tv.data.SkipSegment
import com.calrolia.tv.data.SkipSegments
import com.calrolia.tv.data.SubtitleTrack
import com.calrolia.tv.data.TransportClassifier
import com.calrolia.tv.designsystem.calroliaFocus
import com.calrolia.tv.source.jellyfin.SubtitleConcierge
import com.calrolia.tv.model.Chapter
import com.calrolia.tv.model.PlaybackFailureCopy
import com.calrolia.tv.player.AudioChoice
import com.calrolia.tv.player.AwayPlaybackCopy
import com.calrolia.tv.player.AwayStepDown
import com.calrolia.tv.player.ChapterNavigation
import com.calrolia.tv.player.ChaptersDraw
import com.calrolia.tv.player.GlyphButton
import com.calrolia.tv.player.PlaybackSpeed
import com.calrolia.tv.player.AudioChoiceMemo
import com.calrolia.tv.player.AudioPick
import com.calrolia.tv.player.PauseScreensaverController
import com.calrolia.tv.player.PauseScreensaverOverlay
import com.calrolia.tv.player.PlaybackPrefs
import com.calrolia.tv.player.ServerBusy
import com.calrolia.tv.player.ServerBusyCopy
import com.calrolia.tv.player.ServerBusyWait
import com.calrolia.tv.player.StreamRefusedException
import com.calrolia.tv.player.SubtitleChoice
import com.calrolia.tv.player.SubtitleMenuItem
import com.calrolia.tv.player.SubtitlePress
import com.calrolia.tv.player.TransportOverlay
import com.calrolia.tv.player.TransportState
import com.calrolia.tv.player.VideoEngine
import com.calrolia.tv.player.activeSubtitleId
import com.calrolia.tv.player.burnInSubtitleChoices
import com.calrolia.tv.player.pauseScreensaverPointerActivity
import com.calrolia.tv.player.subtitlePress
import com.calrolia.tv.home.calroliaFontFamily
import com.calrolia.tv.source.MediaSourceBundle
import com.calrolia.tv.source.RemoteNotUnlockedException
import java.awt.GraphicsEnvironment
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Reports that must outlive the player screen (the stop is sent as the screen goes away). */
private val playbackReports = CoroutineScope(SupervisorJob() + Dispatchers.IO)

/**
 * Period of the progress loop in the load effect; pauses and resumes are also reported at once by
 * their own effect.
 */
private const val PROGRESS_EVERY_MS = 10_000L
/**
 * Step for the arrow keys and the overlay's double tap; the overlay is told 10_000 / 1000 = 10
 * seconds.
 */
private const val DOUBLE_TAP_SEEK_MS = 10_000L
/**
 * Shown both when the engine cannot load a text subtitle and when re-resolving a burned-in one
 * fails.
 */
private const val SUBTITLE_FAILED = "The subtitle could not be loaded."
/** How often the playhead is sampled for a stall away from home. */
private const val STALL_SAMPLE_MS = 250L

/**
 * The player screen for [itemId]: resolves it through the bundle's [PlaybackRepository], from the
 * stored resume point when [resume] is set, plays it on the video engine under the transport
 * overlay, reports start, progress and stop, offers the skip and next-up prompts, and chains into
 * the next episode.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun PlayerRoute(
    bundle: MediaSourceBundle,
    itemId: String,
    resume: Boolean,
    onBack: () -> Unit,
    newEngine: () -> VideoEngine = { VideoEngineStandIn() },
    /** The server's subtitle service, for the "Find subtitles" panel; none, no panel. */
    subtitleConcierge: SubtitleConcierge? = null,
    /** Where the device is; away from home, a stream that keeps stalling steps down the away ladder. */
    classifier: TransportClassifier? = null,
) {
    val repo = bundle.playback
    // One engine for the whole screen; a chained episode reopens it rather than making a new one,
    // and it is released only when the screen leaves.
    val engine = remember { newEngine() }
    DisposableEffect(engine) { onDispose { engine.release() } }
    // The item playing now and where to start it; a chained episode replaces both.
    var current by remember(itemId) { mutableStateOf(itemId) }
    // Set only by chain(); when non-null it wins over resume as the start position for the load
    // effect.
    var chainedStart by remember(itemId) { mutableStateOf<Long?>(null) }
    var target by remember { mutableStateOf<PlaybackTarget?>(null) }
    var failure by remember { mutableStateOf<String?>(null) }
    // A "server busy" refusal of the stream, and the retries after it.
    var busy by remember { mutableStateOf<ServerBusy.Refusal?>(null) }
    // Bumped by the busy screen's retry; as a key of the load effect, it reruns the whole load for
    // the same item.
    var attempt by remember { mutableStateOf(0) }
    var title by remember { mutableStateOf("") }
    var nextInfo by remember { mutableStateOf(NextUpInfo.NONE) }
    // Keyed by current, so a chained episode starts undecided, with no dismissed skip and no
    // subtitle chosen.
    var decision by remember(current) { mutableStateOf(NextUpDecision.UNDECIDED) }
    var dismissedSkip by remember(current) { mutableStateOf<SkipSegment?>(null) }
    var subtitleId by remember(current) { mutableStateOf<String?>(null) }
    // The ordinal of the audio stream playing, among the item's audio streams.
    var audioOrdinal by remember(current) { mutableStateOf<Int?>(null) }
    var audioMenuOpen by remember { mutableStateOf(false) }
    // Subtitles the server downloaded while this item played, and whether the finder is open.
    var foundSubtitles by remember(current) { mutableStateOf(emptyList<SubtitleTrack>()) }
    var findOpen by remember(current) { mutableStateOf(false) }
    var chapters by remember(current) { mutableStateOf(emptyList<Chapter>()) }
    var chaptersOpen by remember(current) { mutableStateOf(false) }
    // Each title starts at the normal speed.
    var speed by remember(current) { mutableStateOf(PlaybackSpeed.forNewTitle()) }
    var fullscreen by remember { mutableStateOf(false) }
    // Away from home: the step-down of the stream loaded now, and whether it stepped down already.
    var stepper by remember { mutableStateOf<AwayStepDown?>(null) }
    var steppedDown by remember(current) { mutableStateOf(false) }
    // Bumped on every key press and passed to the overlay as activityTrigger.
    var activity by remember { mutableStateOf(0) }
    val position by engine.positionMs.collectAsState()
    val playing by engine.isPlaying.collectAsState()
    val screensaver = remember { PauseScreensaverController() }
    val focus = remember { FocusRequester() }
    val window = LocalAwtWindow.current

    // Clearing target, failure and busy first makes the overlay show loading, since it loads while
    // all three are null.
    LaunchedEffect(current, attempt) {
        target = null
        stepper = null
        failure = null
        busy = null
        val t = try {
            val detail = bundle.catalog.itemDetail(current)
            title = detail?.title.orEmpty()
            // The chained start wins; otherwise, with resume set, the stored point is used, or 0
            // when the detail or its point is missing; without resume it starts at 0.
            val start = chainedStart ?: if (resume) detail?.resumePositionMs ?: 0L else 0L
            // A null resolution becomes an exception and is shown through the generic failure
            // branch below.
            val resolved = repo.resolve(current, start) ?: error("This title cannot be played.")
            engine.open(resolved.streamUrl, resolved.authHeaders, resolved.startPositionMs, resolved.runtimeMs)
            engine.setRate(speed)
            resolved
        } catch (e: CancellationException) {
            throw e
        } catch (e: StreamRefusedException) {
            // A refusal that ServerBusy can read becomes the busy wait screen; any other refusal
            // shows its own message.
            busy = ServerBusy.read(e.status, e.retryAfter, e.contentType, e.body)
            if (busy == null) failure = e.message
            return@LaunchedEffect
        } catch (e: Throwable) {
            // The unlock refusal says what to do about it; other failures read as the copy decides.
            failure = (e as? RemoteNotUnlockedException)?.message ?: PlaybackFailureCopy.forStartFailure(e)
            return@LaunchedEffect
        }
        // The remembered track for this item, else the preferred language, else the stream's default.
        val tracks = t.audioTracks
        // Preference order: the track remembered for this item, then the preferred language, then
        // the stream's default.
        val picked = AudioPick.atStart(tracks, AudioPick.defaultOrdinal(tracks), AudioChoiceMemo.recall(current), PlaybackPrefs.effectiveAudioLanguage())
        picked?.let { engine.selectAudio(tracks[it].serverIndex) }
        // With no pick, no track is selected on the engine and the menu marks the default ordinal
        // as playing.
        audioOrdinal = picked ?: AudioPick.defaultOrdinal(tracks)
        target = t
        stepper = AwayStepDown.forRemote(t, classifier)
        // Each of these is wrapped, so a failed start report, next-up or chapter lookup leaves
        // playback running, with no next-up and no chapters.
        runCatching { repo.reportStart(t, t.startPositionMs) }
        nextInfo = runCatching { repo.nextUp(current) }.getOrDefault(NextUpInfo.NONE)
        chapters = runCatching { repo.chapters(current) }.getOrDefault(emptyList())
        // Runs until the effect is cancelled by a new item, a retry or leaving the screen. It
        // reports against target, which a step-down may have replaced, and falls back to t.
        while (true) {
            delay(PROGRESS_EVERY_MS)
            // A step-down replaces the stream, and its play session, under the same item.
            runCatching { repo.reportProgress(target ?: t, engine.positionMs.value, !engine.isPlaying.value) }
        }
    }
    // A stream the engine reopened where it stood (a step-down, a burned-in subtitle) keeps the speed and audio track.
    fun reopened(next: PlaybackTarget) {
        // The audio track is carried over by ordinal, and the server index is read from the new
        // stream's own track at that ordinal.
        engine.setRate(speed)
        audioOrdinal?.let { next.audioTracks.getOrNull(it) }?.let { engine.selectAudio(it.serverIndex) }
        // Reported on the long-lived scope because the reopened stream has its own play session.
        playbackReports.launch { runCatching { repo.reportStart(next, next.startPositionMs) } }
        target = next
        // A new stepper restarts the stall watcher below with the new stream.
        stepper = AwayStepDown.forRemote(next, classifier)
    }
    // Away from home, a stream that stalls twice is reloaded at the next lower rung, where it stood.
    LaunchedEffect(stepper) {
        // No stepper means no watching: nothing is loaded yet, or AwayStepDown gave none for this
        // stream.
        val s = stepper ?: return@LaunchedEffect
        while (true) {
            delay(STALL_SAMPLE_MS)
            val now = System.currentTimeMillis()
            // The sample yields a step only when the stepper decides one is due; until then
            // polling continues every 250 ms.
            val step = s.sample(now, engine.positionMs.value, engine.isPlaying.value) ?: continue
            // A step-down that fails or returns nothing leaves the current stream and keeps
            // sampling.
            val lower = runCatching { s.stepDown(repo, classifier!!, engine, step, engine.positionMs.value, now) }.getOrNull() ?: continue
            steppedDown = true
            reopened(lower)
        }
    }
    // A pause or resume is reported at once, not at the next tick.
    LaunchedEffect(playing) {
        // Also runs before anything is loaded, when target is null and nothing is sent.
        target?.let { t -> runCatching { repo.reportProgress(t, engine.positionMs.value, !playing) } }
    }
    // Leaving the screen, or moving to the next episode, stops the one that played.
    DisposableEffect(target) {
        // Captured when the effect starts, so disposal stops the stream that played, not the one
        // that replaces it; the position is read at disposal.
        val t = target
        onDispose {
            if (t != null) {
                val at = engine.positionMs.value
                // Sent on the process-wide scope because the screen's own coroutines are cancelled
                // as it leaves.
                playbackReports.launch { runCatching { repo.reportStopped(t, at) } }
            }
        }
    }
    // Reads fullscreen at disposal time, so a window left in fullscreen is released from the
    // screen device when the player leaves.
    DisposableEffect(Unit) { onDispose { if (fullscreen) GraphicsEnvironment.getLocalGraphicsEnvironment().defaultScreenDevice.fullScreenWindow = null } }
    // Gives the box focus so its key handler receives keys; a failed request is caught and
    // ignored.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }

    val t = target
    // Before a target loads the runtime is 0, and neither the skip prompt nor the next-up surface
    // is computed.
    val runtime = t?.runtimeMs ?: 0L
    val segments = t?.skipSegments.orEmpty()
    val skip = t?.let { SkipSegments.promptAt(position, segments, runtime, dismissedSkip) }
    val nextSurface = t?.let { NextUpChain.surfaceAt(position, runtime, nextInfo, segments, decision = decision) }
    fun chain(next: com.calrolia.tv.data.NextEpisode) {
        // Setting current restarts the load effect and every state keyed by it; chainedStart is
        // read there as the new start.
        chainedStart = NextUpChain.startPositionMsFor(next)
        current = next.itemId
    }
    // The countdown runs out, or the item plays to its end.
    LaunchedEffect(nextSurface) { NextUpChain.chainNow(nextSurface)?.let(::chain) }
    // Keyed by whether the playhead has reached the end, so it reruns when that line is crossed
    // and not on every tick. Example: runtime 1_500_000, position 1_500_000, paused, and the
    // ending is decided.
    LaunchedEffect(t, playing, position >= runtime) {
        if (t == null || playing || runtime <= 0L || position < runtime) return@LaunchedEffect
        // Both chain endings go straight to the next episode; Leave exits the player.
        when (val end = NextUpChain.onNaturalEnd(runtime, nextInfo, segments, decision = decision)) {
            is NextUpEnding.Chain -> chain(end.next)
            is NextUpEnding.ChainAfterCard -> chain(end.next)
            NextUpEnding.Leave -> onBack()
        }
    }
    fun showSubtitle(track: SubtitleTrack?) {
        // The marker is set at once; if the engine then fails to load the track, it is cleared and
        // the failure text is shown. A null track clears the subtitle.
        subtitleId = track?.serverIndex?.toString()
        playbackReports.launch {
            runCatching { engine.selectSubtitle(track?.url, t?.authHeaders.orEmpty()) }
                .onFailure { subtitleId = null; failure = SUBTITLE_FAILED }
        }
    }
    // A burned-in subtitle, or leaving one, is a new stream from the server, reopened where it stood.
    val scope = rememberCoroutineScope()
    fun chooseSubtitle(id: String?) {
        // Ignored until a stream is loaded.
        val now = t ?: return
        // Matches by server index as text, among the stream's own tracks and those downloaded
        // during this item.
        fun text(tracks: List<SubtitleTrack>, textId: String?) = (tracks + foundSubtitles).firstOrNull { it.serverIndex.toString() == textId }
        when (val press = subtitlePress(now, id)) {
            is SubtitlePress.DrawItHere -> showSubtitle(text(now.subtitles, press.textSubtitleId))
            is SubtitlePress.AskTheServer -> scope.launch {
                val next = runCatching {
                    // Re-resolves at the current playhead with the burn-in index; a null result
                    // throws inside runCatching, so it counts as a failure like any other.
                    repo.resolve(current, engine.positionMs.value, subtitleStreamIndex = press.selection.burnInIndex)!!
                        .also { engine.open(it.streamUrl, it.authHeaders, it.startPositionMs, it.runtimeMs) }
                }.getOrElse { failure = SUBTITLE_FAILED; return@launch }
                // Called before showSubtitle so the text track is looked up in the new stream's
                // subtitle list.
                reopened(next)
                showSubtitle(text(next.subtitles, press.selection.textSubtitleId))
            }
        }
    }
    fun changeSpeed(to: Float) { speed = to; engine.setRate(to) }
    // Every seek passes through here, so the stall watcher hears of the jump before the engine
    // moves.
    fun seekTo(positionMs: Long) { stepper?.onSeek(System.currentTimeMillis()); engine.seekTo(positionMs) }
    // Decides from the collected playing state, so it acts on the state of the last recomposition.
    val togglePlay = { if (playing) engine.pause() else engine.play() }

    Box(
        Modifier.fillMaxSize().background(Color.Black)
            .pauseScreensaverPointerActivity(screensaver)
            .focusRequester(focus).focusable()
            .onPreviewKeyEvent { e ->
                if (screensaver.interceptKeyEvent(e.type)) return@onPreviewKeyEvent true
                // A key that wakes the screensaver is consumed above; only key-down events reach
                // the bindings.
                if (e.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                // Counted for every key-down, handled or not.
                activity++
                when (e.key) {
                    Key.Spacebar -> { togglePlay(); true }
                    Key.Escape, Key.Backspace -> { onBack(); true }
                    // Example: at 65_000 ms Left seeks to 55_000 and Right to 75_000.
                    Key.DirectionLeft -> { seekTo(position - DOUBLE_TAP_SEEK_MS); true }
                    Key.DirectionRight -> { seekTo(position + DOUBLE_TAP_SEEK_MS); true }
                    // The key is consumed even when there is no previous or next chapter to seek
                    // to.
                    Key.PageUp -> { ChapterNavigation.previous(chapters, position)?.let { seekTo(it.startMs) }; true }
                    Key.PageDown -> { ChapterNavigation.next(chapters, position)?.let { seekTo(it.startMs) }; true }
                    // Brackets step the speed along PlaybackSpeed's ladder without wrapping.
                    Key.LeftBracket -> { changeSpeed(PlaybackSpeed.slower(speed)); true }
                    Key.RightBracket -> { changeSpeed(PlaybackSpeed.faster(speed)); true }
                    else -> false
                }
            },
    ) {
        // Loading shows only while no target, failure or busy refusal is set.
        TransportOverlay(
            state = TransportState(
                isPlaying = playing,
                isLoading = t == null && failure == null && busy == null,
                positionMs = position,
                durationMs = runtime,
                title = title,
                isTranscoding = t?.isTranscode == true,
                isFullscreen = fullscreen,
            ),
            onPlayPause = togglePlay,
            onSeek = { f -> seekTo((f * runtime).toLong()) },
            onBack = onBack,
            onToggleFullscreen = window?.let { w ->
                {
                    // Switches the OS fullscreen window of the default screen device; with no AWT
                    // window, the overlay gets no toggle at all.
                    fullscreen = !fullscreen
                    GraphicsEnvironment.getLocalGraphicsEnvironment().defaultScreenDevice.fullScreenWindow = if (fullscreen) w else null
                }
            },
            activityTrigger = activity,
            subtitleChoices = (t?.subtitles.orEmpty() + foundSubtitles).map { SubtitleChoice(it.serverIndex.toString(), it.label) } + t?.let(::burnInSubtitleChoices).orEmpty(),
            activeSubtitleId = t?.let { activeSubtitleId(it, subtitleId) } ?: subtitleId,
            onSelectSubtitle = ::chooseSubtitle,
            onDoubleTapSeek = { forward -> seekTo(engine.positionMs.value + if (forward) DOUBLE_TAP_SEEK_MS else -DOUBLE_TAP_SEEK_MS) },
            doubleTapSeekSeconds = (DOUBLE_TAP_SEEK_MS / 1000).toInt(),
        )
        if (skip != null) {
            // The dismissed segment is recorded so promptAt stops offering it, then playback jumps
            // to its resume point.
            PromptChip(skip.label, Modifier.align(Alignment.BottomEnd).padding(end = 48.dp, bottom = 180.dp)) {
                dismissedSkip = skip.segment
                seekTo(skip.resumeMs)
                // The chip goes away with the focus it took; the keys go back to the player.
                runCatching { focus.requestFocus() }
            }
        }
        // Offer and Countdown show a label and an optional detail on two lines; Armed shows only
        // its caption.
        val card = when (nextSurface) {
            is NextUpSurface.Offer -> listOfNotNull(nextSurface.label, nextSurface.detail).joinToString("\n")
            is NextUpSurface.Armed -> nextSurface.caption
            is NextUpSurface.Countdown -> listOfNotNull(nextSurface.label, nextSurface.detail).joinToString("\n")
            null -> null
        }
        if (card != null) {
            PromptChip(card, Modifier.align(Alignment.TopEnd).padding(end = 48.dp, top = 120.dp)) {
                // NextUpChain maps the press to an action for the surface on screen; PlayNow
                // chains at once.
                when (val press = NextUpChain.press(nextSurface)) {
                    NextUpPress.Arm -> decision = NextUpDecision.ARMED
                    NextUpPress.Cancel -> decision = NextUpDecision.CANCELLED
                    is NextUpPress.PlayNow -> chain(press.next)
                    NextUpPress.Ignore -> Unit
                }
                runCatching { focus.requestFocus() }
            }
        }
        // While paused: the audio tracks and the subtitle finder.
        val audioChoices = t?.let { AudioPick.choices(it.audioTracks) }.orEmpty()
        // Drawn while paused, and also while the audio or chapter list is open, so an open list
        // stays up after play resumes.
        if (t != null && (!playing || audioMenuOpen || chaptersOpen)) {
            Column(Modifier.align(Alignment.TopEnd).padding(end = 48.dp, top = 40.dp), horizontalAlignment = Alignment.End) {
                // Speed steps up the ladder, and from the fastest back to the slowest.
                PromptChip("Speed: ${PlaybackSpeed.label(speed)}", Modifier.padding(bottom = 8.dp)) {
                    // Wraps around: from the fastest rung the next press goes back to the first
                    // rung of the ladder.
                    changeSpeed(if (PlaybackSpeed.atMaximum(speed)) PlaybackSpeed.LADDER.first() else PlaybackSpeed.faster(speed))
                }
                if (chapters.isNotEmpty()) {
                    GlyphButton(onClick = { chaptersOpen = !chaptersOpen }, size = 40.dp, glyph = { ChaptersDraw(this, it) })
                    if (chaptersOpen) {
                        // Marks the chapter that holds the playhead.
                        val at = ChapterNavigation.currentIndex(chapters, position)
                        chapters.forEachIndexed { i, chapter ->
                            PromptChip((if (i == at) "▶ " else "") + chapter.title, Modifier.padding(top = 4.dp)) {
                                seekTo(chapter.startMs)
                                chaptersOpen = false
                                runCatching { focus.requestFocus() }
                            }
                        }
                    }
                }
                // Offered only when a subtitle service was supplied.
                if (subtitleConcierge != null) PromptChip("Find subtitles", Modifier.padding(bottom = 8.dp)) { findOpen = true }
                if (audioChoices.isNotEmpty()) {
                    AudioMenu(audioChoices, audioOrdinal, audioMenuOpen, onToggle = { audioMenuOpen = !audioMenuOpen }, modifier = Modifier) { ordinal ->
                        engine.selectAudio(t.audioTracks[ordinal].serverIndex)
                        // Remembered per item, so the next load of this item picks it first.
                        AudioChoiceMemo.remember(current, ordinal)
                        audioOrdinal = ordinal
                        audioMenuOpen = false
                        runCatching { focus.requestFocus() }
                    }
                }
            }
        }
        // The finder needs a loaded stream; it is closed by onClose and reset with each new item.
        if (t != null && findOpen && subtitleConcierge != null) {
            // Arrived tracks are added to foundSubtitles, so they appear in the subtitle menu and
            // can be chosen again.
            FindSubtitlesPanel(
                subtitleConcierge, current,
                resolveSubtitles = { repo.resolve(current, engine.positionMs.value)?.subtitles.orEmpty() },
                onArrived = { track -> foundSubtitles = foundSubtitles + track; showSubtitle(track) },
                onClose = { findOpen = false; runCatching { focus.requestFocus() } },
                modifier = Modifier.align(Alignment.Center),
            )
        }
        // The away status line depends on a step-down in this item, on a stream lowered at start
        // and on the remote viewers.
        t?.let { AwayPlaybackCopy.statusLine(steppedDown, it.loweredAtStart, it.remoteViewers) }?.let {
            Text(it, color = Color(0xCCC5C5C5), fontSize = 18.sp, modifier = Modifier.align(Alignment.TopCenter).padding(top = 24.dp))
        }
        // Retry bumps attempt, which reruns the load effect for the same item.
        busy?.let { refusal -> BusyWait(refusal, Modifier.align(Alignment.Center), onRetry = { attempt++; runCatching { focus.requestFocus() } }) }
        failure?.let { Text(it, color = Color.White, fontSize = 22.sp, modifier = Modifier.align(Alignment.Center)) }
        // The pause screensaver may cover the picture only while a loaded stream is paused.
        PauseScreensaverOverlay(isPaused = t != null && !playing, controller = screensaver)
    }
}

/** The server's busy sentence and the countdown of its Retry-After; "Try again" once the wait has run out. */
@Composable
private fun BusyWait(refusal: ServerBusy.Refusal, modifier: Modifier, onRetry: () -> Unit) {
    // Keyed by the refusal, so a new refusal starts its countdown from zero.
    var elapsedMs by remember(refusal) { mutableStateOf(0L) }
    LaunchedEffect(refusal) {
        val since = System.currentTimeMillis()
        // Polls every 250 ms until a retry is allowed; each update redraws the seconds left.
        while (!ServerBusyWait.mayRetry(refusal, elapsedMs)) {
            delay(250)
            elapsedMs = System.currentTimeMillis() - since
        }
    }
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(refusal.sentence, color = Color.White, fontSize = 24.sp)
        Text(ServerBusyCopy.waitLine(ServerBusyWait.secondsLeft(refusal, elapsedMs)), color = Color(0xCCC5C5C5), fontSize = 20.sp, modifier = Modifier.padding(vertical = 16.dp))
        // Try again appears only once mayRetry holds.
        if (ServerBusyWait.mayRetry(refusal, elapsedMs)) PromptChip(ServerBusyCopy.RETRY_ROW, Modifier, onRetry)
    }
}

/** The audio track playing, as a pill that opens the list of the item's audio tracks. */
@Composable
private fun AudioMenu(choices: List<AudioChoice>, activeOrdinal: Int?, open: Boolean, onToggle: () -> Unit, modifier: Modifier, onSelect: (Int) -> Unit) {
    val font = calroliaFontFamily()
    Column(modifier, horizontalAlignment = Alignment.End) {
        // Reads Default when no ordinal is known or the ordinal is not in the list.
        PromptChip("Audio: " + (activeOrdinal?.let { choices.getOrNull(it)?.label } ?: "Default"), Modifier, onToggle)
        if (open) {
            Column(Modifier.padding(top = 8.dp).width(360.dp).clip(RoundedCornerShape(10.dp)).background(Color(0xF0141414)).padding(vertical = 8.dp)) {
                // The selection passes the choice's own id as the ordinal, not its place in the
                // list.
                choices.forEachIndexed { i, choice ->
                    SubtitleMenuItem(choice.label, selected = i == activeOrdinal, font = font, focusRequester = null) { onSelect(choice.id.toInt()) }
                }
            }
        }
    }
}

/** A pill over the picture that answers a click (skip intro, the next-up card), ringed while it has focus. */
@Composable
internal fun PromptChip(text: String, modifier: Modifier, onClick: () -> Unit) {
    // Shared by the focus ring and clickable so the ring follows this chip's own focus.
    val source = remember { MutableInteractionSource() }
    Column(
        modifier.calroliaFocus(source, RoundedCornerShape(10.dp)).clip(RoundedCornerShape(10.dp)).background(Color(0xE6141414)).clickable(source, LocalIndication.current, onClick = onClick)
            .padding(horizontal = 24.dp, vertical = 14.dp),
    ) {
        Text(text, color = Color.White, fontSize = 20.sp)
    }
}
