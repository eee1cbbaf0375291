package com.calrolia.tv.setup

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.Stable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.positionInRoot
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * The pure decisions behind the paste reading window: paging, keeping the pasted code in view, and fitting a focused
 * loupe to the band it can be seen through.
 */
@Stable
internal class PasteReading {
    var step: LayoutCoordinates? = null
    var card: LayoutCoordinates? = null
    val file: ScrollState = ScrollState(0)

    /** Requester on the step, used to bring a band of it into view. */
    val stepView: BringIntoViewRequester = BringIntoViewRequester()

    /** One frame's paging frame, the visible band of the step and the code card's place in it, so the scroll decisions
     * read as a single value; [height] and [fileStep] stay derived from the bounds they follow. */
    private class Window(
        val top: Float,
        val bottom: Float,
        val cardTop: Float,
        val cardBottom: Float,
        val end: Float,
        val width: Float,
    ) {
        val height: Float get() = bottom - top
        val fileStep: Int get() {
            val visible = minOf(cardBottom, bottom) - maxOf(cardTop, top)
            // A card showing less than a quarter of the band, or of itself if it is shorter,
            // scrolls no code: with a band of 800 and a card of 1000 the threshold is 200.
            if (visible < minOf(height, cardBottom - cardTop) * SLIVER) return 0
            // The code scrolls by three quarters of its visible part, so 600 px visible gives a
            // 450 px scroll.
            return (visible * 0.75f).roundToInt()
        }
    }

    /** The step's visible band and the code card's position within the step, or null while either is detached or the
     * step shows nothing. */
    private fun window(): Window? {
        val s = step?.takeIf { it.isAttached } ?: return null
        val c = card?.takeIf { it.isAttached } ?: return null
        val shown = s.boundsInRoot()
        // A step clipped to nothing has no band to page through.
        if (shown.height <= 0f) return null
        // Subtracting the step's root position puts the band in step coordinates, the same space
        // as cardTop.
        val origin = s.positionInRoot().y
        val cardTop = s.localPositionOf(c, Offset.Zero).y
        return Window(
            top = shown.top - origin,
            bottom = shown.bottom - origin,
            cardTop = cardTop,
            cardBottom = cardTop + c.size.height,
            end = s.size.height.toFloat(),
            width = s.size.width.toFloat(),
        )
    }

    /** Cursor down:
     * - the card still extends below the visible band, so the view pages towards its bottom;
     * - otherwise the code in the card scrolls down by a page when it can;
     * - otherwise the step pages on if enough of it is left below;
     * - otherwise nothing moves and false is returned.
     */
    fun down(scope: CoroutineScope): Boolean {
        val w = window() ?: return false
        val STEP = w.height * 0.75f
        return when {
            // The page is capped at the card's bottom, so the view stops where the card ends.
            w.cardBottom > w.bottom + EDGE ->
                show(scope, w, w.bottom, minOf(w.cardBottom, w.bottom + STEP))
            file.value < file.maxValue && w.fileStep > 0 -> {
                val to = minOf(file.maxValue, file.value + w.fileStep)
                scope.launch { file.scrollTo(to) }
                true
            }
            // The step pages on only when more than a full page of it remains below.
            w.end - w.bottom > STEP -> show(scope, w, w.bottom, w.bottom + STEP)
            else -> false
        }
    }

    /** Cursor up: the same three decisions mirrored against the top; always reports the move as handled. */
    fun up(scope: CoroutineScope): Boolean {
        val w = window() ?: return true
        val STEP = w.height * 0.75f
        when {
            w.cardTop < w.top - EDGE ->
                show(scope, w, maxOf(w.cardTop, w.top - STEP), w.top)
            file.value > 0 && w.fileStep > 0 -> {
                val to = maxOf(0, file.value - w.fileStep)
                scope.launch { file.scrollTo(to) }
            }
            w.top > EDGE ->
                show(scope, w, maxOf(0f, w.top - STEP), w.top)
        }
        return true
    }

    /** Keeps a bring-into-view request within the visible band: a request no taller than the band passes through whole,
     * a taller one is narrowed to the part overlapping the band, or to a page next to it when it lies wholly outside. */
    fun fitToBand(asked: Rect): Rect {
        val w = window() ?: return asked
        if (asked.height <= w.height) return asked
        // The request is in card coordinates, so it is shifted into the step's space here and
        // shifted back on return.
        val top = w.cardTop + asked.top
        val bottom = w.cardTop + asked.bottom
        val STEP = w.height * 0.75f
        val (from, to) = when {
            top >= w.bottom -> top to top + STEP
            bottom <= w.top -> bottom - STEP to bottom
            else -> maxOf(top, w.top) to minOf(bottom, w.bottom)
        }
        return Rect(asked.left, from - w.cardTop, asked.right, to - w.cardTop)
    }

    /** Brings the top of the step back into view. */
    suspend fun showTop() {
        val s = step?.takeIf { it.isAttached } ?: return
        // A one-pixel strip at the top is enough to scroll the step back to its start, and a
        // failed request is ignored.
        runCatching { stepView.bringIntoView(Rect(0f, 0f, s.size.width.toFloat(), 1f)) }
    }

    private fun show(scope: CoroutineScope, w: Window, from: Float, to: Float): Boolean {
        // Failures are caught inside the launched job, so they never reach the scope.
        scope.launch { runCatching { stepView.bringIntoView(Rect(0f, from, w.width, to)) } }
        return true
    }

    private companion object {
        /** Dead band in px before an edge counts as hidden; and the share of a band the card must fill before the code
         * in it is scrolled by a page. */
        const val EDGE = 1f
        const val SLIVER = 0.25f
    }
}
