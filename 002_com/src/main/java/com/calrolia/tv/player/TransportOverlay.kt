package com.calrolia.tv.player

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calrolia.tv.home.calroliaFontFamily
import kotlinx.coroutines.delay

private val White = Color(0xFFFFFFFF)
private val Crimson = Color(0xFFC8102E)
private val CrimsonBright = Color(0xFFFF3B52)
private val DimTime = Color(0xCCC5C5C5)
private const val ScrubLatchCatchUpEps = 0.004f
private const val ScrubLatchTimeoutMs = 8000L

@Composable
fun TransportOverlay(
    state: TransportState,
    onPlayPause: () -> Unit,
    onSeek: (Float) -> Unit,        // 0..1 fraction
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    onTogglePip: (() -> Unit)? = null,
    onToggleFullscreen: (() -> Unit)? = null,
    /** Auto-hide controls after 3.5 s of inactivity when enabled. */
    autoHide: Boolean = true,
    /** Increment to reveal controls and reset the auto-hide timer. */
    activityTrigger: Int = 0,
    /** Single tap on the video surface reveals controls instead of toggling visibility. */
    tapReveals: Boolean = false,
    /** Available subtitle tracks. */
    subtitleChoices: List<SubtitleChoice> = emptyList(),
    activeSubtitleId: String? = null,
    onSelectSubtitle: ((String?) -> Unit)? = null,
    /** Subtitle shortcut label, passed to the bottom bar. */
    subtitleKeyHint: String? = null,
    /** Double-tap on the left/right third skips back/forward [doubleTapSeekSeconds]. */
    onDoubleTapSeek: ((forward: Boolean) -> Unit)? = null,
    doubleTapSeekSeconds: Int = 10,
) {
    val font = calroliaFontFamily()
    var controlsVisible by remember { mutableStateOf(true) }
    var activityTick    by remember { mutableStateOf(0) }
    var dragging        by remember { mutableStateOf(false) }
    var subtitleMenuOpen by remember { mutableStateOf(false) }
    var seekFlashDir    by remember { mutableStateOf<Boolean?>(null) }
    var seekFlashTick   by remember { mutableStateOf(0) }
    // Whether the controls were up before the latest press revealed them; a tap toggles from there.
    var shownAtPress    by remember { mutableStateOf(true) }

    // Clears the seek flash shortly after each double-tap seek.
    LaunchedEffect(seekFlashTick) {
        // The effect is keyed on the tick, so each new double-tap cancels the pending delay and
        // restarts it. The flash therefore stays until 600 ms after the latest tap. On first
        // composition the direction is null and nothing happens.
        if (seekFlashDir != null) {
            delay(600L)
            seekFlashDir = null
        }
    }

    LaunchedEffect(activityTrigger) {
        // Zero is the default, so the first composition is not treated as activity. Bumping the
        // tick restarts the auto-hide timer even when the controls are already visible.
        if (activityTrigger != 0) {
            controlsVisible = true
            activityTick++
        }
    }

    // Auto-hide bottom + top bars after inactivity (any pointer, key, or state tick resets).
    LaunchedEffect(controlsVisible, state.isPlaying, dragging, activityTick, autoHide, subtitleMenuOpen) {
        // The controls stay up while paused, while the seek bar is being dragged or while the
        // subtitle menu is open. A change to any key cancels the running delay, so the full 3.5 s
        // counts again from the latest change.
        if (!autoHide || !controlsVisible || !state.isPlaying || dragging || subtitleMenuOpen) return@LaunchedEffect
        delay(3500L)
        controlsVisible = false
    }

    LaunchedEffect(controlsVisible) {
        // Closing the menu on hide keeps it from popping back open the next time the controls
        // appear.
        if (!controlsVisible) subtitleMenuOpen = false
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .pointerInput(Unit) {
                // Any touch/mouse on the video surface counts as activity for auto-hide.
                awaitPointerEventScope {
                    // Every event counts, including moves and releases. Nothing is consumed here,
                    // so the tap detector in the next modifier still gets the same events.
                    while (true) {
                        if (awaitPointerEvent(PointerEventPass.Initial).type == PointerEventType.Press) shownAtPress = controlsVisible
                        controlsVisible = true
                        activityTick++
                    }
                }
            }
            // Double-tap on the outer thirds seeks; single tap still reveals/hides chrome.
            // detectTapGestures delays onTap while waiting for a possible double tap when
            // onDoubleTap is also supplied.
            .pointerInput(tapReveals, onDoubleTapSeek) {
                // The detector restarts when either key changes, so the callbacks always see the
                // current tapReveals and seek handler.
                detectTapGestures(
                    onTap        = { controlsVisible = if (tapReveals) true else !shownAtPress },
                    onDoubleTap  = if (onDoubleTapSeek != null) { offset ->
                        // Only the outer thirds trigger seek; the center third does nothing.
                        val w = size.width.toFloat()
                        // For example, on a 1920 px wide surface the third is 640. A double-tap at
                        // x < 640 seeks back, one at x > 1280 seeks forward, and anything in
                        // between is ignored.
                        val third = w / 3f
                        val forward = when {
                            offset.x < third     -> false
                            offset.x > w - third -> true
                            else                 -> null
                        }
                        if (forward != null) {
                            onDoubleTapSeek(forward)
                            // The direction is set before the tick is bumped, so the restarted
                            // effect finds it non-null.
                            seekFlashDir = forward
                            seekFlashTick++
                        }
                    } else null,
                )
            },
        contentAlignment = Alignment.TopStart
    ) {
        // Spinner overlay — shown while loading, outside the visibility-toggled controls.
        if (state.isLoading) {
            // This sits outside the AnimatedVisibility blocks, so the spinner shows even while the
            // controls are hidden.
            CircularProgressIndicator(color = Crimson, modifier = Modifier.align(Alignment.Center).size(56.dp))
        }

        // Top bar — animated fade in/out.
        AnimatedVisibility(
            visible = controlsVisible,
            modifier = Modifier.align(Alignment.TopStart),
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            transportBar(onBack = onBack, state = state, font = font, animatedVisibilityScope = this)
        }

        // Bottom bar — animated fade in/out.
        AnimatedVisibility(
            visible = controlsVisible,
            modifier = Modifier.align(Alignment.BottomCenter),
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            TransportOverlay(
                visible = true,
                state = state,
                onSeek = onSeek,
                onDraggingChange = { dragging = it },
                onPlayPause = onPlayPause,
                font = font,
                subtitleChoices = subtitleChoices,
                onSelectSubtitle = onSelectSubtitle,
                subtitleKeyHint = subtitleKeyHint,
                activeSubtitleId = activeSubtitleId,
                onTogglePip = onTogglePip,
                onToggleFullscreen = onToggleFullscreen,
                onToggleSubtitleMenu = { subtitleMenuOpen = !subtitleMenuOpen },
            )
        }

        // CC picker — anchored bottom-right above the controls bar.
        if (subtitleMenuOpen && controlsVisible && onSelectSubtitle != null) {
            // The menu is shown only while the controls are visible and a selection handler
            // exists.
            SubtitleMenu(
                choices = subtitleChoices,
                activeId = activeSubtitleId,
                onSelect = { onSelectSubtitle(it); subtitleMenuOpen = false },
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 48.dp, bottom = 128.dp),
            )
        }

        // Double-tap seek flash — shown on the side that was tapped, cleared after 600 ms.
        seekFlashDir?.let { forward ->
            androidx.compose.foundation.layout.Column(
                modifier = Modifier
                    .align(if (forward) Alignment.CenterEnd else Alignment.CenterStart)
                    .padding(horizontal = 56.dp)
                    .clip(CircleShape)
                    .background(Color(0x99000000))
                    .padding(horizontal = 28.dp, vertical = 22.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top,
            ) {
                androidx.compose.foundation.Canvas(
                    modifier = Modifier.size(38.dp),
                    onDraw = { drawSeekChevrons(forward) },
                )
                androidx.compose.foundation.layout.Spacer(modifier = Modifier.height(6.dp))
                Text(
                    "${doubleTapSeekSeconds}s",
                    color = White,
                    fontSize = 20.sp,
                    fontFamily = font,
                )
            }
        }
    }
}

/** Draws two chevrons pointing in the seek direction for the seek-flash icon. */
private fun androidx.compose.ui.graphics.drawscope.DrawScope.drawSeekChevrons(forward: Boolean) {
    val w = size.width
    val h = size.height
    val color = White
    val strokeW = w * 0.085f
    val direction = if (forward) 1f else -1f
    for (i in 0..1) {
        // The first chevron's tip is at the center (0.5w). The second's tip sits 0.36w further in
        // the seek direction, at 0.86w going forward or 0.14w going back.
        val xOffset = i * w * 0.36f
        val pathCx = w * 0.5f
        val halfW = w * 0.16f
        val halfH = h * 0.22f
        val tip = pathCx + direction * xOffset
        val path = androidx.compose.ui.graphics.Path().apply {
            // Each arm starts halfW behind the tip, opposite the seek direction. Going forward,
            // the pair spans 0.34w..0.86w horizontally and 0.28h..0.72h vertically. That leaves
            // room for the 0.085w round-capped stroke inside the canvas.
            moveTo(tip - direction * halfW, h * 0.5f - halfH)
            lineTo(tip, h * 0.5f)
            lineTo(tip - direction * halfW, h * 0.5f + halfH)
        }
        drawPath(
            path,
            color = color,
            style = androidx.compose.ui.graphics.drawscope.Stroke(
                width = strokeW,
                cap = androidx.compose.ui.graphics.StrokeCap.Round,
                join = androidx.compose.ui.graphics.StrokeJoin.Round,
            ),
        )
    }
}
