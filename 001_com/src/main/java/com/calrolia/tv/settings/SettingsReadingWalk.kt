package com.calrolia.tv.settings

import kotlin.math.max
import kotlin.math.min

/**
 * The vertical reading walk for the TV settings category page: pure math over measured
 * control spans that decides when a D-pad step scrolls the page and when it moves focus.
 *
 * [blockFor] gives the scroll interval in which a control reads as "normal", and
 * [stepFor] gives the scroll target for a travel step at the edge of that interval.
 */
object SettingsReadingWalk {

    /** Where control [index] came into view from — which edge its block opens at. */
    enum class Arrival {
        /** Reached moving down: open at the control's top. */
        DOWN,

        /** Reached moving up: open at the control's bottom. */
        UP,

        /** Initial focus: open at the top of the block. */
        OPENING,
    }

    /** One control's extent in content coordinates. */
    data class Span(val top: Float, val bottom: Float) {
        val height: Float get() = bottom - top
    }

    /**
     * The scroll interval where control [index] reads as "normal": its block — the span
     * from the previous control's bottom (or the content top) to the next control's top
     * (or the content height). A block that fits the viewport is returned whole; a larger
     * one is clamped to one viewport starting from the [arrival] edge.
     */
    fun blockFor(
        controls: List<Span>,
        index: Int,
        contentHeight: Float,
        viewport: Float,
        arrival: Arrival,
    ): Span {
        // Throws when index is outside controls, so an empty list always throws.
        val control = controls[index]
        val above = if (index == 0) 0f else controls[index - 1].bottom
        val below = if (index == controls.lastIndex) contentHeight else controls[index + 1].top
        // Example: above 100, below 900, viewport 500 gives slack 800, so the block is clamped;
        // DOWN with control top 200 yields 200 to 700.
        val slack = below - above
        // A block that fits the viewport is returned as is.
        if (slack <= viewport) return Span(above, below)
        return when (arrival) {
            Arrival.DOWN -> Span(control.top, minOf(below, control.top + viewport))
            Arrival.UP -> Span(maxOf(above, control.bottom - viewport), control.bottom)
            Arrival.OPENING -> Span(above, minOf(below, above + viewport))
        }
    }

    /**
     * The scroll target for a travel step in direction [down], or null when the step
     * should move focus instead. Each carried step covers at most [STEP_FRACTION] of the
     * viewport. The 0.5 px margins absorb float rounding at the scroll limits.
     */
    fun stepFor(
        controls: List<Span>,
        focused: Int?,
        scroll: Float,
        viewport: Float,
        contentHeight: Float,
        down: Boolean,
    ): Float? {
        val index = focused ?: return null
        if (index !in controls.indices || viewport <= 0f) return null
        // With viewport 400, one carried step moves the scroll by at most 300.
        val step = viewport * STEP_FRACTION
        val maxScroll = max(0f, contentHeight - viewport)
        val span = controls[index]
        return if (down) {
            when {
                // The control's bottom is still below the viewport, so scroll toward aligning it
                // with the viewport bottom, never past maxScroll.
                span.bottom > scroll + viewport -> min(scroll + step, min(span.bottom - viewport, maxScroll))
                index == controls.lastIndex ->
                    if (scroll < maxScroll - 0.5f) min(scroll + step, maxScroll) else null
                else -> {
                    // This is the scroll that shows the next control's block bottom; only a gap
                    // wider than one viewport is carried, otherwise focus moves.
                    val above = blockFor(controls, index + 1, contentHeight, viewport, Arrival.DOWN)
                        .run { min(maxOf(scroll, bottom - viewport), maxScroll) }
                    if (above > scroll + viewport) min(scroll + step, above) else null
                }
            }
        } else {
            when {
                // The control's top is above the viewport, so scroll up, stopping at that top or
                // 0.
                span.top < scroll -> max(scroll - step, max(span.top, 0f))
                index == 0 -> if (scroll > 0.5f) max(scroll - step, 0f) else null
                else -> {
                    // Same test upward, against the previous control's UP block top, floored at 0.
                    val below = blockFor(controls, index - 1, contentHeight, viewport, Arrival.UP)
                        .run { max(minOf(scroll, top), 0f) }
                    if (below + viewport < scroll) max(scroll - step, below) else null
                }
            }
        }
    }

    /** Fraction of the viewport one carried travel step covers. */
    const val STEP_FRACTION = 0.75f
}
