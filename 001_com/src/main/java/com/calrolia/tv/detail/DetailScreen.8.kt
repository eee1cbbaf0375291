/*
 * Helpers for the detail screen: a centred status text, two icon painters, text formatters for
 * ratings, runtimes and playback times, and property accessors over Compose state holders. The
 * painters place every point as a fraction of the canvas size, so they fit any canvas. Focus
 * movement uses two states: a generation counter and a grid target. stepGridFocus raises the
 * counter first and then stamps the target with it, so repeated calls produce distinct targets
 * even for the same index.
 */
package com.calrolia.tv.detail

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import com.calrolia.tv.designsystem.bodyLineHeightSp

private val Dim = Color(0xCCC5C5C5)

/** Centred, dimmed status line. */
@Composable
internal fun StatusText(message: String, font: FontFamily, s: Float) {
    Box(
        Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        // Font size and line height both scale with s, so at s = 1.5 the text is 48sp.
        Text(
            text = message,
            color = Dim,
            fontSize = (32f * s).sp,
            fontFamily = font,
            lineHeight = bodyLineHeightSp(32f * s).sp
        )
    }
}

internal fun DrawScope.drawPlay(color: Color) {
    val w = size.width
    val h = size.height
    // A right-pointing triangle spans from 10% to 90% of the height along the left side, with its
    // tip at 90% of the width.
    val tri = Path().apply {
        moveTo(w * 0.16f, h * 0.10f)
        lineTo(w * 0.16f, h * 0.90f)
        lineTo(w * 0.90f, h * 0.50f)
        close()
    }
    drawPath(tri, color)
}

/** Open "<" chevron drawn as a stroke. */
internal fun DrawScope.drawBackChevron(color: Color) {
    val w = size.width
    val h = size.height
    val chev = Path().apply {
        moveTo(w * 0.62f, h * 0.16f)
        lineTo(w * 0.30f, h * 0.50f)
        lineTo(w * 0.62f, h * 0.84f)
    }
    // Stroke width follows the smaller side, so a 50×40 canvas gets a 5.6px line.
    drawPath(chev, color, style = Stroke(width = size.minDimension * 0.14f))
}

/**
 * Returns null for null or blank input, and when nothing survives the trimming, as with "US:/x".
 */
internal fun cleanRating(raw: String?): String? {
    val r = raw?.trim().orEmpty()
    if (r.isEmpty()) return null
    // Drop everything from the first '/' and any prefix up to the last ':' ("US:PG" → "PG").
    val bare = r.substringBefore('/').substringAfterLast(':').trim()
    return bare.ifEmpty { null }
}

/** "1h 42m" / "42m" from a duration in milliseconds. */
internal fun formatRuntime(ms: Long): String {
    // Integer division drops leftover seconds, so 6,150,000 ms becomes 102 minutes, and anything
    // under a minute gives "0m".
    val totalMin = (ms / 60000L).toInt()
    val h = totalMin / 60
    val m = totalMin % 60
    return if (h > 0) "${h}h ${m}m" else "${m}m"
}

/**
 * For example, 7.89 becomes 78 and then 7.8, and whole values keep ".0", as in "8.0".
 */
internal fun formatRating(r: Float): String {
    // Truncated to one decimal place.
    val v = (r * 10).toInt() / 10.0
    return v.toString()
}

internal fun formatClock(ms: Long): String {
    fun two(n: Long): String = if (n < 10) "0$n" else "$n"

    // Negative input clamps to zero, giving "0:00".
    val totalSec = (ms / 1000L).coerceAtLeast(0L)
    val h = totalSec / 3600
    val m = (totalSec % 3600) / 60
    val s = totalSec % 60
    // 3,725,000 ms gives "1:02:05" and 65,000 ms gives "1:05", since minutes are zero-padded only
    // when hours are shown.
    return if (h > 0) "$h:${two(m)}:${two(s)}" else "$m:${two(s)}"
}

// ---- Accessors for the state held by LeafHero, ActionButton and FolderView ---------------

private var MutableState<Boolean>.confirmingRemove: Boolean
    get() = value
    set(v) { value = v }

private var MutableState<Boolean>.watched: Boolean
    get() = value
    set(v) { value = v }

private var MutableState<Boolean>.inResume: Boolean
    get() = value
    set(v) { value = v }

/**
 * The private setter leaves this value read-only outside this file.
 */
internal var MutableState<Int>.recoverFocus: Int
    get() = value
    private set(v) { value = v }

private val State<Boolean>.hovered: Boolean
    get() = value

private var MutableState<Boolean>.focused: Boolean
    get() = value
    set(v) { value = v }

internal var MutableState<Int>.focusedIndex: Int
    get() = value
    set(v) { value = v }

internal var MutableState<GridTarget?>.navTarget: GridTarget?
    get() = value
    private set(v) { value = v }

private var MutableState<Int>.navGen: Int
    get() = value
    set(v) { value = v }

/** Bumps the navigation generation and records the grid index to focus together with it. */
internal fun stepGridFocus(navGen: MutableState<Int>, navTarget: MutableState<GridTarget?>, index: Int) {
    navGen.navGen = navGen.navGen + 1
    navTarget.navTarget = GridTarget(index, navGen.navGen)
}
