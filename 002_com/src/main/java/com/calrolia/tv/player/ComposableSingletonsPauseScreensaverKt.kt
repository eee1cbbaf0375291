/*
 * Draws a logo that drifts across the available box, sized from the box height, and moves it on
 * every frame. Position and velocity are remembered state keyed on the box size, so a size change
 * restarts them from a fresh random start. A frame loop launched with the same keys advances them
 * through stepBounce, and the graphics layer reads them to place the image.
 */
package com.calrolia.tv.player

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import com.calrolia.tv.home.logoPainter
import kotlin.random.Random

/**
 * Bouncing-logo screensaver content.
 */
@JvmField
val bouncingLogoContent: @Composable (BoxWithConstraintsScope) -> Unit =
    { boxScope ->
        val w = boxScope.constraints.maxWidth.toFloat()
        val h = boxScope.constraints.maxHeight.toFloat()
        if (w > 0f && h > 0f) {
            val painter = logoPainter()
            val intrinsic = painter.intrinsicSize
            // Falls back to a fixed aspect ratio when the painter reports no usable intrinsic
            // size.
            val aspect = if (intrinsic.height > 0f && intrinsic.width > 0f) intrinsic.width / intrinsic.height else 1.8922156f
            val logoH = h * 0.14f
            val logoW = logoH * aspect
            // Both sizes scale with height: at h = 1080 the logo is 151.2 px tall and moves at
            // about 85 px/s.
            val speedPxPerSec = h * 0.0787037f

            // Start is random within the box minus the logo; if the logo is larger than the box,
            // the range is clamped to 0 so it starts at the edge.
            val pos = remember(w, h) { mutableStateOf(Offset(Random.nextFloat() * (w - logoW).coerceAtLeast(0f), Random.nextFloat() * (h - logoH).coerceAtLeast(0f))) }
            val vel = remember(w, h) { mutableStateOf(randomBounceVelocity(speedPxPerSec, Random)) }

            // Advance the bounce on every frame while this composition is alive.
            LaunchedEffect(w, h) {
                // Zero marks the first frame, which only records its timestamp, since there is no
                // earlier frame to measure a delta from.
                var lastNanos = 0L
                while (true) {
                    withFrameNanos { now ->
                        if (lastNanos != 0L) {
                            // A 200 ms stall gives 0.2 s, clamped to 0.05 s, so the logo doesn't
                            // leap after a pause.
                            val dt = ((now - lastNanos) / 1_000_000_000f).coerceAtMost(0.05f) // clamp big frame gaps
                            val (np, nv) = stepBounce(pos.value, vel.value, Size(w, h), Size(logoW, logoH), dt)
                            pos.value = np
                            vel.value = nv
                        }
                        lastNanos = now
                    }
                }
            }

            val density = LocalDensity.current
            Image(
                painter = painter,
                contentDescription = null,
                modifier = Modifier
                    .size(with(density) { logoW.toDp() }, with(density) { logoH.toDp() })
                    .graphicsLayer {
                        // Position is applied as a pixel translation from the box origin, with the
                        // state read inside the layer block.
                        translationX = pos.value.x
                        translationY = pos.value.y
                        alpha = 0.9f
                    },
            )
        }
    }
