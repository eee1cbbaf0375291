package com.calrolia.tv.player

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.KeyEventType

/**
 * Pure-logic controller for the "music" (listening) screensaver. The clock is
 * injectable and all inputs are explicit functions, so the arming / dismiss /
 * re-arm state machine is unit-testable.
 *
 * It is the listening analogue of [PauseScreensaverController]; it only
 * changes the arm condition (see [musicIdleSignal]).
 *
 * [isVisible] and [armGeneration] are Compose-observable `mutableStateOf`
 * properties.
 *
 * - [onConditions] with [MusicIdleSignal.LISTENING] arms a countdown
 *   timestamp if none is pending; with [MusicIdleSignal.STOPPED] it clears
 *   any armed/visible state; with [MusicIdleSignal.HOLD] it does nothing at
 *   all — neither disarms nor re-arms.
 * - The screensaver is shown only while armed and once [msUntilDue] elapses
 *   (checked via [showIfDue]).
 * - [onUserInput] dismisses a visible screensaver and, if a countdown is
 *   armed, re-arms it immediately (new `idleSinceMs`, bumped `armGeneration`).
 * - [interceptKeyEvent] swallows the wake key press (and its key-up) while
 *   the screensaver is visible, so it does not also act on the focused UI.
 *
 * @param delayMs Idle wait before showing; defaults to [DefaultDelayMs]
 *   (two minutes), but injectable so tests can use a short delay.
 * @param clock Monotonic millisecond clock; defaults to [monotonicMsClock].
 */
class MusicScreensaverController(
    private val delayMs: Long = DefaultDelayMs,
    private val clock: () -> Long = monotonicMsClock(),
) {
    var isVisible by mutableStateOf(false)
        private set

    /**
     * Bumps every time a fresh pending countdown is armed (initial
     * [onConditions] arm, or a re-arm in [onUserInput]), so observers can
     * restart a per-arm timer even though [isVisible] stays `false`.
     */
    var armGeneration by mutableStateOf(0)
        private set

    /**
     * Null means no countdown is armed. Both msUntilDue and showIfDue return early while it is
     * null.
     */
    private var idleSinceMs: Long? = null

    /**
     * True after a key-down woke a visible screensaver, so that the matching
     * key-up is swallowed too. Cleared on the first key-up seen while set.
     */
    private var swallowKeyTail = false

    /**
     * Re-evaluates whether to arm/hold/disarm from the fresh playback +
     * surface state. A [MusicIdleSignal.LISTENING] result arms a countdown
     * and bumps [armGeneration] only when none is pending; an already
     * pending countdown is left untouched. A [MusicIdleSignal.HOLD] result
     * changes nothing. A [MusicIdleSignal.STOPPED] result disarms
     * immediately and clears [isVisible].
     */
    fun onConditions(playback: AudioPlaybackState, surfaceAllows: Boolean) {
        // HOLD deliberately falls through with no change, so an armed countdown keeps its original
        // start time.
        when (musicIdleSignal(playback, surfaceAllows)) {
            MusicIdleSignal.STOPPED -> {
                idleSinceMs = null
                isVisible = false
            }

            MusicIdleSignal.HOLD -> {
                // Keep the current pending-idle state as is: don't arm, don't disarm.
            }

            MusicIdleSignal.LISTENING -> {
                // Arm only when nothing is pending. Repeated LISTENING signals would otherwise
                // keep pushing the deadline back, and the screensaver would never show.
                if (idleSinceMs == null) {
                    idleSinceMs = clock()
                    armGeneration += 1
                }
            }
        }
    }

    /**
     * Any user input: dismisses a visible screensaver and, if a countdown is
     * armed, arms a fresh one (re-arm, not a disarm). Returns whether a
     * visible screensaver was dismissed.
     */
    fun onUserInput(): Boolean {
        val wasVisible = isVisible
        isVisible = false
        // Input re-arms only an existing countdown. Input while STOPPED or HOLD-without-arm does
        // not start one.
        if (idleSinceMs != null) {
            idleSinceMs = clock()
            armGeneration += 1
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
            // Handled before the tail branch, so a fresh wake always resets the tail flag from
            // this event's type.
            onUserInput()
            // Swallow the key-up tail only when the wake event was a key-down.
            swallowKeyTail = type == KeyEventType.KeyDown
            true
        }

        // Tail events are consumed without calling onUserInput, so the wake key-up does not re-arm
        // the countdown a second time.
        swallowKeyTail -> {
            // Still part of the wake keystroke: consume it, and end the tail on its key-up.
            if (type == KeyEventType.KeyUp) {
                swallowKeyTail = false
            }
            true
        }

        else -> {
            // Ordinary keys restart an armed countdown but still reach the focused UI.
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
        val since = idleSinceMs ?: return null
        // With since = 10_000, delayMs = 120_000 and now = 50_000, this yields 80_000. With now =
        // 200_000 it would be -70_000, which is clamped to 0.
        return (since + delayMs - clock()).coerceAtLeast(0L)
    }

    /** Shows the screensaver once the armed countdown is due. */
    fun showIfDue() {
        val since = idleSinceMs ?: return
        if (isVisible) return
        // Using >= means an exactly-due check shows the screensaver, consistent with msUntilDue
        // returning 0.
        if (clock() - since >= delayMs) isVisible = true
    }

    companion object {
        /** Two minutes idle before the screensaver takes over. */
        const val DefaultDelayMs: Long = 120_000L
    }
}
