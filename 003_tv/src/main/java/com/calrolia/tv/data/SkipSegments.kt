package com.calrolia.tv.data

import com.calrolia.tv.player.PlaybackPrefs

/**
 * Pure detection + prompt timing for auto-skip. Positions are milliseconds; the server reports
 * ticks (100 ns), so [fromTicks] converts at the boundary.
 */
object SkipSegments {
    /**
     * One tick is 100 ns, so 1 ms is 10,000 ticks.
     */
    private const val TICKS_PER_MS = 10_000L

    /** Build clean segments from raw `start`/`end` ticks: drop degenerate/negative ranges, sort by start. */
    fun fromTicks(rows: List<Triple<SkipKind, Long, Long>>): List<SkipSegment> =
        rows
            .map { (kind, start, end) ->
                SkipSegment(kind, start / TICKS_PER_MS, end / TICKS_PER_MS)
            }.filter { it.endMs > it.startMs && it.startMs >= 0L }
            .sortedBy { it.startMs }

    /**
     * The prompt to show at [positionMs] — the segment we're inside, unless the user already
     * [dismissed] that exact segment or the [enabled] setting is off. The resume point is the
     * segment's end, capped to the [runtimeMs] so auto-skip never seeks past the end.
     */
    fun promptAt(
        positionMs: Long,
        segments: List<SkipSegment>,
        runtimeMs: Long = 0L,
        dismissed: SkipSegment? = null,
        enabled: Boolean = PlaybackPrefs.skipPrompts,
    ): SkipPrompt? {
        if (!enabled) return null
        val segment =
            segments.firstOrNull { positionMs >= it.startMs && positionMs < it.endMs }
                ?: return null
        // Data-class equality compares kind, start and end by value.
        if (segment == dismissed) return null
        // A runtimeMs of zero or less means unknown, so no cap applies.
        val resumeMs = if (runtimeMs > 0) minOf(segment.endMs, runtimeMs) else segment.endMs
        // For segment 1000–9000 with runtime 4000 at position 4500, resumeMs is 4000, so no prompt
        // is shown instead of seeking backwards.
        if (resumeMs <= positionMs) return null
        return SkipPrompt(segment, label(segment.kind), resumeMs)
    }

    private const val INTRO_LABEL = "Skip intro"
    private const val CREDITS_LABEL = "Skip credits"

    fun label(kind: SkipKind): String =
        when (kind) {
            SkipKind.INTRO -> INTRO_LABEL
            SkipKind.CREDITS -> CREDITS_LABEL
        }
}
