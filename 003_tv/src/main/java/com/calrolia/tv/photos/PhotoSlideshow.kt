package com.calrolia.tv.photos

/**
 * Slideshow timing + auto-advance for the photo viewer.
 */
object PhotoSlideshow {

    /** The selectable seconds-per-slide, ascending. */
    val INTERVALS_SECONDS: List<Int> = listOf(3, 5, 10, 30)

    /** Index into [INTERVALS_SECONDS] for the default interval (5s). */
    const val DEFAULT_INTERVAL_INDEX = 1

    /** The default interval in milliseconds (5s). */
    const val DEFAULT_INTERVAL_MS = 5_000L

    /** Milliseconds for a whole-second interval setting. */
    fun intervalMsOf(seconds: Int): Long = seconds * 1_000L

    /**
     * The millisecond interval for a (possibly absent or unrecognized)
     * seconds-per-slide setting — falls back to [DEFAULT_INTERVAL_MS] for a
     * value not in [INTERVALS_SECONDS].
     */
    fun intervalMsFor(seconds: Int?): Long =
        if (seconds != null && seconds in INTERVALS_SECONDS) intervalMsOf(seconds)
        else DEFAULT_INTERVAL_MS

    /**
     * The interval that follows [seconds] when cycling the speed control,
     * wrapping back to the first after the last; an unknown [seconds] yields
     * the default ([INTERVALS_SECONDS]`[DEFAULT_INTERVAL_INDEX]`).
     */
    fun nextInterval(seconds: Int): Int {
        val idx = INTERVALS_SECONDS.indexOf(seconds)
        // An unlisted value such as 7 resets to 5 rather than jumping to the next larger option.
        if (idx < 0) return INTERVALS_SECONDS[DEFAULT_INTERVAL_INDEX]
        // Modulo wraps the last entry: 30 cycles back to 3.
        return INTERVALS_SECONDS[(idx + 1) % INTERVALS_SECONDS.size]
    }

    /** The slide [current] advances to, wrapping to 0 after the last. */
    fun advance(current: Int, count: Int): Int {
        // No slides stays at 0, matching PhotoReel.stepTo.
        if (count <= 0) return 0
        val next = current + 1
        // Wraps rather than clamps: in a 4-slide deck slide 3 advances to 0, and an index already
        // past the end also returns 0.
        return if (next >= count) 0 else next
    }

    /** True when there is at least one slide for the tick to step through. */
    fun canRun(count: Int): Boolean = count > 0
}
