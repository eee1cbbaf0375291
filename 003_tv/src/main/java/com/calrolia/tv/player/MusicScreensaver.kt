/*
 * Maps audio playback and a surface permission to an idle signal, then draws a black full-screen
 * overlay whose now-playing text block bounces around the window. The overlay forwards playback
 * and surface changes to the controller. Each time the controller's armGeneration changes, it
 * loops on msUntilDue and showIfDue until the controller reports visible or returns null. The
 * overlay shows only when the controller is visible and at least one nonblank line exists.
 * DriftingNowPlaying measures the block, places it randomly on the first measured frame, then
 * advances it every frame with stepBounce.
 */
package com.calrolia.tv.player

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calrolia.tv.designsystem.CalroliaColors
import com.calrolia.tv.home.calroliaFontFamily

import kotlinx.coroutines.delay

import kotlin.random.Random

/** Pure decision input for audio-only display idle. */
fun musicIdleSignal(
    playback: AudioPlaybackState,
    surfaceAllows: Boolean,
): MusicIdleSignal =
    when {
        // The surface veto wins over playback: PLAYING with surfaceAllows false still yields
        // STOPPED.
        !surfaceAllows -> MusicIdleSignal.STOPPED
        playback == AudioPlaybackState.PLAYING -> MusicIdleSignal.LISTENING
        // Only BUFFERING holds; any other state not matched above falls through to STOPPED.
        playback == AudioPlaybackState.BUFFERING -> MusicIdleSignal.HOLD
        else -> MusicIdleSignal.STOPPED
    }

/** Title/artist/album lines for the drifting block (omits blanks). */
fun musicScreensaverLines(track: AudioTrack?): List<String> =
    track?.let {
        // Keeps title, artist, album order; with artist null and album "  " only the title
        // remains, and a null track gives an empty list, which keeps the overlay hidden.
        listOf(it.title, it.artist, it.album).filterNotNull().filter { s -> s.isNotBlank() }
    } ?: emptyList()

/** Black full-screen music-idle overlay with a drifting now-playing block. */
@Composable
fun MusicScreensaverOverlay(
    track: AudioTrack?,
    playbackState: AudioPlaybackState,
    surfaceAllows: Boolean,
    controller: MusicScreensaverController,
    modifier: Modifier = Modifier,
    onVisibleChanged: (Boolean) -> Unit = {},
) {
    // Keyed on both values so the controller hears a change in either one.
    LaunchedEffect(playbackState, surfaceAllows) {
        controller.onConditions(playbackState, surfaceAllows)
    }
    // A new armGeneration cancels the previous wait loop and starts a fresh one.
    LaunchedEffect(controller.armGeneration) {
        while (true) {
            // A null wait ends the loop with nothing scheduled; a zero or negative wait calls
            // showIfDue at once.
            val wait = controller.msUntilDue() ?: break
            if (wait > 0L) delay(wait)
            controller.showIfDue()
            // If showIfDue did not make it visible, the loop asks for a new wait instead of
            // ending.
            if (controller.isVisible) break
        }
    }

    val lines = musicScreensaverLines(track)
    val visible = controller.isVisible && lines.isNotEmpty()
    // Also fires on first composition, so the caller hears the initial false.
    LaunchedEffect(visible) { onVisibleChanged(visible) }
    // Returning here drops the Animatable and the drift effect from composition, so the next show
    // replays the fade and picks a new start position.
    if (!visible) return

    // Short dissolve in on mount.
    val appear = remember { Animatable(0f) }
    // Unit key runs the fade once each time the overlay enters composition.
    LaunchedEffect(Unit) {
        appear.animateTo(targetValue = 1f, animationSpec = tween(durationMillis = FadeInMs))
    }

    Box(
        modifier =
            modifier
                .fillMaxSize()
                .graphicsLayer { alpha = appear.value }
                .background(CalroliaColors.black)
                // Only presses count as activity; every pointer change is consumed.
                .pointerInput(controller) {
                    // The loop runs until pointerInput restarts for a new controller or the
                    // overlay leaves composition.
                    awaitPointerEventScope {
                        while (true) {
                            val event = awaitPointerEvent()
                            if (event.type == PointerEventType.Press) {
                                controller.onUserInput()
                            }
                            // Consuming every change stops touches meant to wake the screen from
                            // reaching elements beneath.
                            event.changes.forEach { it.consume() }
                        }
                    }
                },
        contentAlignment = Alignment.TopStart,
    ) {
        DriftingNowPlaying(lines = lines)
    }
}

/** Reports pointer activity to the music screensaver controller. */
fun Modifier.musicScreensaverPointerActivity(controller: MusicScreensaverController): Modifier =
    screensaverPointerActivity(controller) { controller.onUserInput() }

/** Random top-left position that keeps the block inside the stage. */
fun musicBlockStart(
    stage: Size,
    block: Size,
    random: Random,
): Offset =
    Offset(
        x = random.nextFloat() * (stage.width - block.width).coerceAtLeast(0f),
        y = random.nextFloat() * (stage.height - block.height).coerceAtLeast(0f),
    )

@Composable
private fun DriftingNowPlaying(lines: List<String>) {
    // Uses the window container size in pixels, not the size this composable is given.
    val container = LocalWindowInfo.current.containerSize
    val density = LocalDensity.current
    val stage = Size(container.width.toFloat(), container.height.toFloat())
    // A zero-size window draws nothing.
    if (stage.width <= 0f || stage.height <= 0f) return

    // Scale text and block width relative to the design width.
    val containerWidthDp = with(density) { container.width.toDp().value }
    // A 960dp-wide window gives 0.5, so the title becomes 16sp and the block width cap 600dp.
    val densityScale =
        if (containerWidthDp > 0f) containerWidthDp / DesignWidthUnits else 1f

    val titleSp = 32f * densityScale
    val titleFont = calroliaFontFamily()
    // Speed scales with the stage height in pixels.
    val speed = stage.height * 0.0787037f

    var block by remember { mutableStateOf(Size.Zero) }
    // Position and velocity reset when the stage changes; block size is kept because it comes from
    // layout.
    var pos by remember(stage) { mutableStateOf<Offset?>(null) }
    var vel by remember(stage) { mutableStateOf(randomBounceVelocity(speed, Random)) }

    LaunchedEffect(stage) {
        var lastNanos = 0L
        while (true) {
            // Nothing happens until the block is measured, and lastNanos is set only then, so the
            // first step uses the gap since placement.
            withFrameNanos { now ->
                if (block.width > 0f && block.height > 0f) {
                    val current = pos
                    if (current == null) {
                        pos = musicBlockStart(stage, block, Random)
                    } else {
                        // Caps the step at 0.05s: after a 300ms stall the block moves as if only
                        // 50ms passed, avoiding a jump.
                        val dt = ((now - lastNanos) / 1_000_000_000f).coerceAtMost(0.05f)
                        val (np, nv) = stepBounce(current, vel, stage, block, dt)
                        pos = np
                        vel = nv
                    }
                    lastNanos = now
                }
            }
        }
    }

    Column(
        modifier =
            Modifier
                .widthIn(max = (BlockMaxWidthUnits * densityScale).dp)
                .onSizeChanged { block = Size(it.width.toFloat(), it.height.toFloat()) }
                .graphicsLayer {
                    // The offset is read inside the layer block, so each move redraws without new
                    // layout.
                    translationX = pos?.x ?: 0f
                    translationY = pos?.y ?: 0f
                    // Hidden until the first position is placed.
                    alpha = if (pos == null) 0f else BlockAlpha
                },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The first line uses onInk and the rest silver; every line shares the title size.
        lines.forEachIndexed { index, text ->
            Text(
                text = text,
                color = if (index == 0) CalroliaColors.onInk else CalroliaColors.silver,
                fontSize = titleSp.sp,
                fontFamily = titleFont,
                textAlign = TextAlign.Center,
                // Line height derived from the title font size.
                lineHeight = titleLineHeightSp(titleSp).sp,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1,
            )
        }
    }
}

/**
 * Applied to the block on top of the overlay's fade-in alpha.
 */
private const val BlockAlpha = 0.9f

private const val FadeInMs = 500

// Design widths in dp; the block and text scale by container width / DesignWidthUnits.
private const val DesignWidthUnits = 1920f
/**
 * At the 1920dp design width the block is capped at 1200dp.
 */
private const val BlockMaxWidthUnits = 1200f
