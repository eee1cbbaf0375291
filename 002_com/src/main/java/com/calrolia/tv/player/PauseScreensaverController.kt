package com.calrolia.tv.player

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.KeyEventType

/**
 * State machine that decides when the "paused for too long" screen-saver should show.
 *
 * Driven by two inputs: playback state ([onPlaybackState]) and user input ([onUserInput]).
 * The caller drives the wake-up timer by reading [isVisible] and re-ticking via [showIfDue] —
 * the controller is pure state and contains no scheduling primitives, so it can be tested
 * against a fake clock supplied through the constructor.
 *
 * Lifecycle semantics:
 * - [onPlaybackState] is **idempotent** and safe to call on every player state change. The pause
 *   timer starts on the first paused observation and is left untouched while the player stays
 *   paused; switching to playing clears both the timer and any visible saver.
 * - [onUserInput] is **edge-driven**: callers must signal only on user input *events*
 *   (a control click, a keyDown). When the saver is visible it is dismissed; while a pause is in
 *   progress the pause timer is reset so another delay window starts; when it is hidden and not
 *   paused the call is a no-op. Passive continuous signals (e.g. pointer-move) MUST NOT be
 *   forwarded here — they would defeat the timer indefinitely.
 * - [showIfDue] must be polled.
 */
class PauseScreensaverController(
    private val delayMs: Long = DefaultDelayMs,
    private val clock: () -> Long = monotonicMsClock(),
) {
    /**
     * Compose state, so composables that read it recompose when it changes; only this class writes
     * it.
     */
    var isVisible by mutableStateOf(false)
        private set

    // Incremented each time the pause timer is (re-)armed so callers can wake a
    // wait-for-pause loop to recompute the delay window after a user-input reset.
    var armGeneration by mutableStateOf(0)
        private set

    /**
     * Null means no pause is in progress; otherwise the clock reading that starts the current
     * delay window.
     */
    private var pausedAtMs: Long? = null

    // Presentation gate, not state. True from a key-DOWN that *dismissed* the saver until the
    // matching key-UP, so the dismiss keystroke's tail never leaks into the video.
    private var swallowKeyTail = false

    /**
     * Update with whether the player is currently paused. Starts the timer when transitioning
     * paused, and clears both the timer and any visible saver when transitioning playing.
     * Calling with the same value twice is a no-op.
     */
    fun onPlaybackState(isPaused: Boolean) {
        if (isPaused) {
            if (pausedAtMs == null) {
                // Only the first paused observation stamps the time, so repeated paused calls
                // never push the window later.
                pausedAtMs = clock()
                armGeneration++
            }
        } else {
            // Resuming clears the saver too, so it never stays up over playing video.
            pausedAtMs = null
            isVisible = false
        }
    }

    /**
     * Call only on a user input *event* (a control click, a keyDown) — never from passive
     * continuous signals such as pointer-move, which would defeat the timer. If the saver is
     * visible it is dismissed; if a pause is in progress the pause timer is reset so another
     * delay window starts; if it is hidden and not paused the call is a no-op.
     *
     * Returns whether the saver was visible (and so was dismissed by this call).
     */
    fun onUserInput(): Boolean {
        // Captured before clearing so the return value reports whether this call did the
        // dismissing.
        val consumed = isVisible
        isVisible = false
        // Reset the pause timer (only when a pause is in progress) so another
        // delay window starts after user interaction.
        if (pausedAtMs != null) {
            pausedAtMs = clock()
            armGeneration++
        }
        return consumed
    }

    /**
     * Surface-level key interceptor that routes keyboard/remote traffic through the saver
     * instead of leaking it into the player. Returns `true` when the caller must swallow the
     * event.
     *
     * - saver visible: consume, dismiss via [onUserInput], and latch [swallowKeyTail] on key-DOWN
     *   so the matching key-UP is also swallowed.
     * - latch set: consume every event until the key-UP, which clears the latch.
     * - otherwise: leave the event to the player but call [onUserInput] so the pause timer
     *   re-arms. This is a no-op when no pause is in progress.
     */
    fun interceptKeyEvent(type: KeyEventType): Boolean =
        if (isVisible) {
            onUserInput()
            // Latch only on KeyDown; when a KeyUp dismisses the saver there is no matching tail
            // left to swallow.
            swallowKeyTail = type == KeyEventType.KeyDown
            true
        } else if (swallowKeyTail) {
            if (type == KeyEventType.KeyUp) swallowKeyTail = false
            true
        } else {
            // Events passed on to the player still count as input and re-arm the pause timer.
            onUserInput()
            false
        }

    /**
     * Remaining delay (ms, never negative) until the saver should appear, or `null` when the
     * saver is already visible OR no pause is in progress.
     */
    fun msUntilDue(): Long? {
        if (isVisible) return null
        val pausedAt = pausedAtMs ?: return null
        // Example: paused at 1000, delayMs 120000, clock 61000 gives 60000; once overdue the
        // result is clamped to 0.
        return (pausedAt + delayMs - clock()).coerceAtLeast(0L)
    }

    /**
     * Evaluate whether the saver should show, using the configured [clock]. Once the pause has
     * lasted [delayMs] the saver stays visible until the next user input or resume.
     * No-op when not paused or already visible.
     */
    fun showIfDue() {
        val pausedAt = pausedAtMs ?: return
        // Uses >= so the saver shows at exactly delayMs, matching msUntilDue reaching 0.
        if (!isVisible && clock() - pausedAt >= delayMs) isVisible = true
    }

    companion object {
        /** 2 minutes. */
        const val DefaultDelayMs: Long = 2L * 60L * 1000L
    }
}
