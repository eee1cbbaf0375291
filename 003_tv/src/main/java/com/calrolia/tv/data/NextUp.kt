package com.calrolia.tv.data

import com.calrolia.tv.model.PlayableMedia

/**
 * Projects the data-layer [NextEpisode] onto the transient [NextUpPrompt] and owns the prompt's
 * timing + decision rules.
 *
 * **Trigger** — the prompt window opens at the later of two points: [WATCHED_PERCENT] of the
 * watched runtime, and the earlier of the credits segment start and [TAIL_MS] before the end.
 *
 * **Dismissal** — a dismissed prompt is not shown.
 */
object NextUp {
    /** The prompt's label. */
    const val LABEL = "Play next episode"

    /** Share of watched runtime at which the prompt appears. */
    const val WATCHED_PERCENT = 90

    /** Tail trigger: this long before end-of-stream. */
    const val TAIL_MS = 45_000L

    private const val EPISODE_KIND = "EPISODE"

    /** Earliest position the prompt may appear for a finite runtime; `Long.MAX_VALUE`
     *  when the runtime is unknown. */
    fun windowStartMs(
        runtimeMs: Long,
        segments: List<SkipSegment> = emptyList(),
        watchedRuntimeMs: Long = runtimeMs,
    ): Long {
        // A zero or negative runtime counts as unknown; Long.MAX_VALUE keeps promptAt from ever
        // opening the window.
        if (runtimeMs <= 0) return Long.MAX_VALUE
        val tailTrigger = runtimeMs - TAIL_MS
        // The credits start, if earlier than the tail trigger, opens the window sooner.
        val creditsStart = segments.firstOrNull { it.kind == SkipKind.CREDITS }?.startMs
        // Only the first credits segment counts, and it is capped at the tail trigger.
        val skipStart = minOf(creditsStart ?: tailTrigger, tailTrigger)
        // The percentage is taken of the watched runtime when known, else of the runtime.
        val watchedClock = watchedRuntimeMs.takeIf { it > 0 } ?: runtimeMs
        // Example: runtime 1,800,000 ms with no credits gives a tail trigger of 1,755,000, which
        // beats the percent trigger of 1,620,000. With credits at 1,500,000, the percent trigger
        // of 1,620,000 wins.
        val percentTrigger = watchedClock * WATCHED_PERCENT / 100
        return maxOf(skipStart, percentTrigger)
    }

    fun promptAt(
        positionMs: Long,
        runtimeMs: Long,
        info: NextUpInfo,
        segments: List<SkipSegment> = emptyList(),
        dismissed: Boolean = false,
        watchedRuntimeMs: Long = runtimeMs,
    ): NextUpPrompt? {
        val next = successorFor(info) ?: return null
        if (dismissed) return null
        if (positionMs < windowStartMs(runtimeMs, segments, watchedRuntimeMs)) return null
        return NextUpPrompt(next, LABEL, episodeLine(next))
    }

    /**
     * The runtime-independent half of the trigger: the next episode from [info], only when the
     * current item is an episode.
     */
    fun successorFor(info: NextUpInfo): NextEpisode? {
        val next = info.next ?: return null
        if (PlayableMedia.normalizeKind(info.itemKind) != EPISODE_KIND) return null
        return next
    }

    /**
     * The episode line: the compact `S1 E5` (or `Episode 5`) coordinate and the trimmed title,
     * joined when both exist, otherwise whichever one does.
     */
    fun episodeLine(next: NextEpisode): String? {
        val title = next.title.trim().takeIf { it.isNotEmpty() }
        val coordinate = when {
            next.seasonNumber != null && next.episodeNumber != null ->
                "S${next.seasonNumber} E${next.episodeNumber}"
            // A season number without an episode number gives no coordinate, leaving only the
            // title.
            next.episodeNumber != null -> "Episode ${next.episodeNumber}"
            else -> null
        }
        // Null only when the title is blank and there is no episode number.
        return when {
            coordinate != null && title != null -> "$coordinate - $title"
            coordinate != null -> coordinate
            else -> title
        }
    }

    /**
     * The entry after [currentItemId] in [ordered], comparing ids through [normalizeId]; `null`
     * when the current item is missing or the following entry has the same normalized id.
     */
    fun successorOf(currentItemId: String, ordered: List<NextEpisode>): NextEpisode? {
        // An id that is empty or only hyphens never matches anything.
        val current = normalizeId(currentItemId) ?: return null
        // The first matching entry is used when the id appears more than once.
        val at = ordered.indexOfFirst { normalizeId(it.itemId) == current }
        if (at < 0) return null
        val next = ordered.getOrNull(at + 1) ?: return null
        // An adjacent duplicate of the current id gives null rather than the same episode again.
        return next.takeIf { normalizeId(it.itemId) != current }
    }

    /** Lower-cased id without hyphens, or `null` when nothing is left. */
    private fun normalizeId(id: String): String? =
        id.filterNot { it == '-' }.lowercase().takeIf { it.isNotEmpty() }
}
