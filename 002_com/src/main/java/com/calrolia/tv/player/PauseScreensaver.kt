package com.calrolia.tv.player

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.geometry.isSpecified
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.IntOffset
import com.calrolia.tv.home.logoPainter
import kotlinx.coroutines.delay
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin
import kotlin.random.Random
import kotlin.time.TimeSource

// Pause screensaver: a black overlay with a bouncing logo, shown by the controller once due.
//
// This file owns the monotonic clock adapter and the stage-pixel bounce physics.
internal fun monotonicMsClock(): () -> Long {
    // A monotonic mark keeps elapsed time unaffected by wall-clock changes.
    val origin = TimeSource.Monotonic.markNow()
    return { origin.elapsedNow().inWholeMilliseconds }
}

// Reports raw pointer activity to the controller. Runs in the Initial pass and neither
// consumes nor blocks. Presses and scrolls always count; moves count only once the pointer
// has travelled past a small threshold since the last reported position.
private const val RealMoveThresholdSq = 4f

fun Modifier.pauseScreensaverPointerActivity(controller: PauseScreensaverController): Modifier =
    pointerInput(controller) {
        var lastPos: Offset? = null
        awaitPointerEventScope {
            while (true) {
                val event = awaitPointerEvent(PointerEventPass.Initial)
                when (event.type) {
                    PointerEventType.Press, PointerEventType.Scroll -> controller.onUserInput()

                    PointerEventType.Move -> {
                        // An event with no changes skips the move, and lastPos is left as it was.
                        val pos = event.changes.firstOrNull()?.position ?: continue
                        val last = lastPos
                        // The first move only records a position and never reports input. The
                        // squared threshold of 4 means the pointer must move more than 2 px.
                        val real = last != null && (pos - last).getDistanceSquared() > RealMoveThresholdSq
                        lastPos = pos
                        if (real) controller.onUserInput()
                    }
                }
            }
        }
    }

@Composable
fun PauseScreensaverOverlay(
    isPaused: Boolean,
    controller: PauseScreensaverController,
    modifier: Modifier = Modifier,
) {
    LaunchedEffect(isPaused) { controller.onPlaybackState(isPaused) }

    // Waits until the controller is due, then asks it to show; repeats while it stays hidden.
    val armGeneration = controller.armGeneration
    LaunchedEffect(armGeneration) {
        while (true) {
            // A null result stops the loop. A later armGeneration change restarts this effect.
            val dueIn = controller.msUntilDue() ?: break
            if (dueIn > 0L) delay(dueIn)
            controller.showIfDue()
            // If showIfDue did not show the overlay, the loop asks again how long remains rather
            // than waiting a fixed time.
            if (controller.isVisible) break
        }
    }

    // Returning here drops fadeIn from composition, so each new showing fades in from 0 again.
    if (!controller.isVisible) return

    val fadeIn = remember { Animatable(0f) }
    LaunchedEffect(Unit) { fadeIn.animateTo(1f, tween(FadeInMs)) }

    Box(
        modifier
            .fillMaxSize()
            .graphicsLayer { alpha = fadeIn.value }
            .background(Color.Black)
            // Any press wakes it; every change is consumed so nothing beneath reacts.
            .pointerInput(controller) {
                awaitPointerEventScope {
                    while (true) {
                        val event = awaitPointerEvent()
                        if (event.type == PointerEventType.Press) controller.onUserInput()
                        event.changes.forEach { it.consume() }
                    }
                }
            },
    ) {
        BouncingLogo()
    }
}

private const val LogoHeightFraction = 0.14f
/**
 * Speed scales with stage height. A 1080 px stage gives about 85 px/s, capped at 1.6x (about 136
 * px/s). At 5% per boost the cap is reached on the tenth boost, about the 19th hit.
 */
private const val SpeedStageHeightsPerSecond = 0.0787037f
private const val LogoAlpha = 0.9f
private const val FadeInMs = 500

// Width/height ratio used when the logo's intrinsic size is unknown.
private const val LogoFallbackAspect = 1.8922156f

// Advances one step, clamping the position to the stage and reflecting the velocity away
// from any wall that was reached, per axis.
internal fun stepBounce(
    pos: Offset,
    vel: Offset,
    stage: Size,
    logo: Size,
    dtSeconds: Float,
): Pair<Offset, Offset> {
    var nx = pos.x + vel.x * dtSeconds
    var ny = pos.y + vel.y * dtSeconds
    var nvx = vel.x
    var nvy = vel.y
    // With a logo larger than the stage the bound is 0, and the logo stays pinned at the origin on
    // that axis.
    val maxX = (stage.width - logo.width).coerceAtLeast(0f)
    val maxY = (stage.height - logo.height).coerceAtLeast(0f)
    // Using <= and >= means a step that lands exactly on a wall also reflects.
    if (nx <= 0f) {
        nx = 0f
        nvx = abs(nvx)
    } else if (nx >= maxX) {
        nx = maxX
        nvx = -abs(nvx)
    }
    if (ny <= 0f) {
        ny = 0f
        nvy = abs(nvy)
    } else if (ny >= maxY) {
        ny = maxY
        nvy = -abs(nvy)
    }
    return Offset(nx, ny) to Offset(nvx, nvy)
}

// Velocity of the given speed at a random angle of 20-70 degrees from the x axis,
// with a random sign on each axis.
internal fun randomBounceVelocity(speed: Float, random: Random): Offset {
    // Keeping the angle within 20-70 degrees gives both axes a clear share of the speed, so the
    // logo never travels almost along one wall.
    val angle = random.nextDouble(20.0, 70.0) * PI / 180.0
    val sx = if (random.nextBoolean()) 1f else -1f
    val sy = if (random.nextBoolean()) 1f else -1f
    return Offset(cos(angle).toFloat() * speed * sx, sin(angle).toFloat() * speed * sy)
}

@Composable
private fun BouncingLogo() {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val stage = Size(constraints.maxWidth.toFloat(), constraints.maxHeight.toFloat())
        val logoHeightPx = stage.height * LogoHeightFraction
        val logoPainter = logoPainter()
        val logoAspect =
            remember(logoPainter) {
                val intrinsic = logoPainter.intrinsicSize
                if (intrinsic.isSpecified && intrinsic.height > 0f) {
                    intrinsic.width / intrinsic.height
                } else {
                    LogoFallbackAspect
                }
            }
        val logoSize = Size(logoHeightPx * logoAspect, logoHeightPx)
        val baseSpeed =
            remember(stage.height) {
                stage.height * SpeedStageHeightsPerSecond
            }
        val maxX = (stage.width - logoSize.width).coerceAtLeast(0f)
        val maxY = (stage.height - logoSize.height).coerceAtLeast(0f)

        // A fresh composition (re-entering pause) starts from baseSpeed.
        var hits by remember { mutableStateOf(0) }
        val bounce =
            remember(stage, logoSize, baseSpeed) {
                object {
                    var pos by mutableStateOf(
                        Offset(
                            Random.nextFloat() * (stage.width - logoSize.width).coerceAtLeast(0f),
                            Random.nextFloat() * (stage.height - logoSize.height).coerceAtLeast(0f),
                        ),
                    )
                    var vel = randomBounceVelocity(baseSpeed, Random.Default)
                    var speed = baseSpeed
                    var lastMs = 0L
                }
            }

        // One key for both sizes, so a resize restarts the loop with consistent bounds.
        LaunchedEffect(stage to logoSize) {
            // The stored time is cleared so a restarted loop never measures dt against a time from
            // before the restart.
            bounce.lastMs = 0L
            // The first frame only sets the time base.
            withFrameMillis { bounce.lastMs = it }
            while (true) {
                withFrameMillis { now ->
                    val dtSeconds = ((now - bounce.lastMs) / 1000f).coerceIn(0f, 0.05f)
                    bounce.lastMs = now
                    // Bounds are tested on the position before stepping. stepBounce clamps exactly
                    // onto 0 or the max, so a hit is counted on the frame after the reflection.
                    // When a max is 0 (logo at least as large as the stage), every frame counts as
                    // a hit.
                    val xBound = bounce.pos.x <= 0f || bounce.pos.x >= maxX
                    val yBound = bounce.pos.y <= 0f || bounce.pos.y >= maxY
                    val (np, nv) = stepBounce(bounce.pos, bounce.vel, stage, logoSize, dtSeconds)
                    if (xBound || yBound) {
                        hits += 1
                        // Every odd hit boosts the speed up to a cap; the velocity is then
                        // rescaled to the current speed.
                        val s = if (hits % 2 == 1) {
                            (bounce.speed * 1.05f).coerceAtMost(baseSpeed * 1.6f)
                        } else {
                            bounce.speed
                        }
                        bounce.speed = s
                        val len = hypot(nv.x, nv.y)
                        // A zero-length velocity cannot be rescaled and is kept unchanged.
                        bounce.vel = if (len > 0f) Offset(nv.x, nv.y) * (s / len) else nv
                        bounce.pos = np
                    } else {
                        bounce.pos = np
                        bounce.vel = nv
                    }
                }
            }
        }

        Image(
            painter = logoPainter,
            contentDescription = null,
            modifier =
                Modifier
                    .offset { IntOffset(bounce.pos.x.toInt(), bounce.pos.y.toInt()) }
                    .size(
                        width = with(LocalDensity.current) { logoSize.width.toDp() },
                        height = with(LocalDensity.current) { logoSize.height.toDp() },
                    ).alpha(LogoAlpha),
        )
    }
}
