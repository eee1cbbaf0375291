package com.calrolia.tv.player

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.KeyEventType

/**
 * Pure-logic controller for the pause idle screensaver. The clock is
 * injectable and all inputs are explicit functions, so the arming / dismiss /
 * re-arm state machine is unit-testable.
 *
 * - [onPlaybackState] with `isPaused = true` arms a countdown timestamp.
 *   `isPaused = false` disarms and clears the screensaver. A repeat
 *   `isPaused = true` while already armed is a no-op.
 * - The screensaver is shown only while armed and once [msUntilDue]
 *   elapses (checked via [showIfDue]).
 * - [onUserInput] clears [isVisible] and re-arms the countdown immediately
 *   while still paused, so the screensaver re-shows after the next idle
 *   window.
 *
 * @param delayMs Idle wait before showing; defaults to
 *   [DefaultDelayMs] (two minutes), but injectable so tests can use a short
 *   delay.
 * @param clock Monotonic millisecond clock; defaults to [monotonicMsClock].
 */
class PauseScreensaverController(
    private val delayMs: Long = DefaultDelayMs,
    private val clock: () -> Long = monotonicMsClock(),
) {
    var isVisible by mutableStateOf(false)
        private set

    /**
     * Bumps every time a fresh pending countdown is armed (initial pause, or a
     * re-arm in [onUserInput]), so observers can restart a per-arm timer even
     * though [isVisible] stays `false` across a dismissal.
     */
    var armGeneration by mutableStateOf(0)
        private set

    /**
     * Null means not paused, so no countdown is armed. Set to the clock reading when the pause is
     * first seen.
     */
    private var pausedAtMs: Long? = null

    /**
     * True after a key-down woke a visible screensaver, so that the matching
     * key-up is swallowed too. Cleared on the first key-up seen while set.
     */
    private var swallowKeyTail = false

    /**
     * Re-evaluates whether to arm from the current pause state. On a paused
     * signal while not already armed, arms a countdown and bumps
     * [armGeneration]; a repeat paused signal while already armed does not
     * re-arm. A resume disarms immediately and clears [isVisible].
     */
    fun onPlaybackState(isPaused: Boolean) {
        // A resume clears the timestamp and visibility together and returns before the arming code
        // runs.
        if (!isPaused) {
            pausedAtMs = null
            isVisible = false
            return
        }

        // A repeated paused signal keeps the first timestamp, so the idle deadline is not pushed
        // back.
        if (pausedAtMs == null) {
            pausedAtMs = clock()
            armGeneration++
        }
    }

    /**
     * Any user input: dismisses a visible screensaver AND re-arms the idle
     * countdown while still paused (`pausedAtMs != null`), so the next idle
     * window re-shows it. Returns whether a visible screensaver was dismissed.
     */
    fun onUserInput(): Boolean {
        val wasVisible = isVisible
        isVisible = false
        // While playing, input does not arm a countdown. It only clears visibility.
        if (pausedAtMs != null) {
            pausedAtMs = clock()
            armGeneration++
        }
        return wasVisible
    }

    /**
     * Key predicate for `Modifier.onPreviewKeyEvent`: while [isVisible], the
     * event is consumed (returns `true`) and [onUserInput] is called; a
     * key-down additionally arms [swallowKeyTail] so its key-up is consumed
     * as well. While not visible and no tail is pending, the event counts as
     * user input and is let through (returns `false`).
     */
    fun interceptKeyEvent(type: KeyEventType): Boolean = when {
        isVisible -> {
            // The tail flag is reassigned afterwards, so a key-up that wakes the screensaver
            // leaves no tail pending.
            onUserInput()
            // Swallow the key-up tail only when the wake event was a key-down.
            swallowKeyTail = type == KeyEventType.KeyDown
            true
        }

        // Tail events skip onUserInput, so one wake keystroke re-arms the countdown exactly once.
        swallowKeyTail -> {
            // Still part of the wake keystroke: consume it, and end the tail on its key-up.
            if (type == KeyEventType.KeyUp) {
                swallowKeyTail = false
            }
            true
        }

        else -> {
            onUserInput()
            false
        }
    }

    /**
     * Milliseconds until [showIfDue] should next be checked, or `null` when
     * not armed or already showing. Clamped at zero so a past-due countdown
     * is treated like an exactly-due one.
     */
    fun msUntilDue(): Long? {
        if (isVisible) return null
        val pausedAt = pausedAtMs ?: return null
        // With pausedAt = 5_000, delayMs = 120_000 and now = 65_000, this yields 60_000. Any later
        // than 125_000 clamps to 0.
        return (pausedAt + delayMs - clock()).coerceAtLeast(0L)
    }

    /** Shows the screensaver once the armed countdown is due. */
    fun showIfDue() {
        val pausedAt = pausedAtMs ?: return
        if (isVisible) return
        // Using >= matches msUntilDue's zero result, so a check at exactly the due time shows the
        // screensaver.
        if (clock() - pausedAt >= delayMs) {
            isVisible = true
        }
    }

    companion object {
        /** Two minutes of idle before the screensaver appears. */
        const val DefaultDelayMs: Long = 120_000L
    }
}
