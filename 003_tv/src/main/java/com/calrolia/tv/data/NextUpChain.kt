/*
 * Decides what the next-episode prompt shows during playback and what happens when an episode
 * ends, using NextUp for the prompt window, the episode line and the successor lookup. surfaceAt
 * turns a playback position into an Offer, Armed or Countdown surface. press maps a press on that
 * surface to an action, and chainNow picks the episode to play once a Countdown reaches zero. The
 * caller keeps the NextUpDecision and passes it into each call. chainAtMs sets the countdown
 * deadline that secondsLeftAt counts down to, and onNaturalEnd uses the same windowStartMs check
 * to pick the ending.
 */
package com.calrolia.tv.data

import com.calrolia.tv.player.PlaybackPrefs

object NextUpChain {

    const val COUNTDOWN_SECONDS = 15

    /**
     * secondsLeftAt works from this millisecond deadline but caps its result at COUNTDOWN_SECONDS,
     * so both constants must describe the same span.
     */
    const val COUNTDOWN_MS: Long = 15_000L
    const val END_CARD_SECONDS: Int = 5
    const val END_CARD_MS: Long = 5_000L

    const val CANCEL_LABEL: String = "Cancel"
    const val ARMED_CAPTION_UNNAMED: String = "Next episode after this one"

    fun armedCaption(next: NextEpisode): String {
        // A null episode line falls back to the fixed unnamed caption.
        val line = NextUp.episodeLine(next)
        return if (line == null) {
            ARMED_CAPTION_UNNAMED
        } else {
            "Next: $line"
        }
    }

    private const val RESUME_FLOOR_MS = 10_000L
    private const val RESUME_TAIL_MS = 30_000L

    // Resume only from a position past the floor and not inside the closing tail.
    fun startPositionMsFor(next: NextEpisode): Long {
        val resume = next.resumePositionMs
        val runtime = next.runtimeMs
        // Example: a resume of 600_000 with a runtime of 1_200_000 is kept, while a resume of
        // 1_190_000 falls inside the last 30 s and restarts at 0. A runtime of zero or less
        // applies only the floor.
        val real = resume > RESUME_FLOOR_MS &&
            (runtime <= 0L || resume < runtime - RESUME_TAIL_MS)
        return if (real) resume else 0L
    }

    fun surfaceAt(
        positionMs: Long,
        runtimeMs: Long,
        info: NextUpInfo,
        segments: List<SkipSegment> = emptyList(),
        watchedRuntimeMs: Long = runtimeMs,
        decision: NextUpDecision = NextUpDecision.UNDECIDED,
        autoPlay: Boolean = PlaybackPrefs.autoPlayNext,
    ): NextUpSurface? {
        // A null prompt means nothing is shown at this position, whatever the decision is.
        val prompt = NextUp.promptAt(
            positionMs, runtimeMs, info, segments,
            decision == NextUpDecision.CANCELLED,
            watchedRuntimeMs,
        ) ?: return null
        // An armed choice wins even when autoPlay is off. Without autoPlay the viewer only gets an
        // Offer and never a countdown.
        return when {
            decision == NextUpDecision.ARMED ->
                NextUpSurface.Armed(prompt.next, armedCaption(prompt.next))
            !autoPlay ->
                NextUpSurface.Offer(prompt.next, prompt.label, prompt.detail)
            else -> {
                val seconds = secondsLeftAt(positionMs, runtimeMs, segments, watchedRuntimeMs)
                NextUpSurface.Countdown(
                    prompt.next,
                    countdownLabel(seconds),
                    prompt.detail,
                    seconds,
                    CANCEL_LABEL,
                )
            }
        }
    }

    fun press(surface: NextUpSurface?): NextUpPress = when (surface) {
        null              -> NextUpPress.Ignore
        is NextUpSurface.Offer     -> NextUpPress.Arm
        is NextUpSurface.Armed     -> NextUpPress.PlayNow(surface.next)
        is NextUpSurface.Countdown -> NextUpPress.Cancel
    }

    fun chainNow(surface: NextUpSurface?): NextEpisode? {
        // Offer and Armed surfaces never chain here; only a Countdown that has run down to zero
        // does.
        val countdown = surface as? NextUpSurface.Countdown ?: return null
        return if (countdown.secondsLeft <= 0) countdown.next else null
    }

    fun onNaturalEnd(
        runtimeMs: Long,
        info: NextUpInfo,
        segments: List<SkipSegment> = emptyList(),
        watchedRuntimeMs: Long = runtimeMs,
        decision: NextUpDecision = NextUpDecision.UNDECIDED,
        autoPlay: Boolean = PlaybackPrefs.autoPlayNext,
    ): NextUpEnding {
        // With no successor the episode leaves before the decision is checked.
        val next = NextUp.successorFor(info) ?: return NextUpEnding.Leave
        return when {
            decision == NextUpDecision.CANCELLED -> NextUpEnding.Leave
            decision == NextUpDecision.ARMED     -> NextUpEnding.Chain(next)
            !autoPlay                            -> NextUpEnding.Leave
            // When windowStartMs returns Long.MAX_VALUE, no prompt window opened during playback,
            // so an auto-play ending goes through the card first.
            NextUp.windowStartMs(runtimeMs, segments, watchedRuntimeMs) == Long.MAX_VALUE ->
                NextUpEnding.ChainAfterCard(next)
            else                                 -> NextUpEnding.Chain(next)
        }
    }

    // The countdown ends COUNTDOWN_MS after the window opens, but never past the runtime.
    fun chainAtMs(
        runtimeMs: Long,
        segments: List<SkipSegment> = emptyList(),
        watchedRuntimeMs: Long = runtimeMs,
    ): Long {
        val winStart = NextUp.windowStartMs(runtimeMs, segments, watchedRuntimeMs)
        // The sentinel check keeps winStart + COUNTDOWN_MS from overflowing. Example: a window at
        // 1_190_000 with a runtime of 1_200_000 gives min(1_205_000, 1_200_000) = 1_200_000.
        return if (winStart == Long.MAX_VALUE) Long.MAX_VALUE
        else minOf(winStart + COUNTDOWN_MS, runtimeMs)
    }

    fun secondsLeftAt(
        positionMs: Long,
        runtimeMs: Long,
        segments: List<SkipSegment> = emptyList(),
        watchedRuntimeMs: Long = runtimeMs,
    ): Int {
        val at = chainAtMs(runtimeMs, segments, watchedRuntimeMs)
        // With no window, the full countdown is reported.
        if (at == Long.MAX_VALUE) return COUNTDOWN_SECONDS
        val remainingMs = at - positionMs
        // Example: with the deadline at 1_195_000 and the position at 1_188_500, 6_500 ms left
        // rounds up to 7. A position before the window start is capped at 15.
        if (remainingMs <= 0L) return 0
        // Round up to whole seconds.
        return ((remainingMs + 999L) / 1000L).coerceAtMost(COUNTDOWN_SECONDS.toLong()).toInt()
    }

    fun countdownLabel(seconds: Int): String =
        "Next episode in $seconds s"

    fun endCard(info: NextUpInfo, secondsLeft: Int): NextUpSurface.Countdown? {
        // Returns null without a successor. The detail is the episode line, which may be null.
        val next = NextUp.successorFor(info) ?: return null
        return NextUpSurface.Countdown(
            next,
            countdownLabel(secondsLeft),
            NextUp.episodeLine(next),
            secondsLeft,
            CANCEL_LABEL,
        )
    }
}
