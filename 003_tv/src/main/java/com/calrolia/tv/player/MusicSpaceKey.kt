package com.calrolia.tv.player

/**
 * Pure decision for the music-mode Space key: play/pause toggle, guarded by
 * focus and player checks.
 *
 * Extracted as a pure function so the toggle and every suppression guard can
 * be unit-tested on the plain JVM.
 *
 * Guards (any one of them yields [Action.None]):
 *  - [SpaceKeyState.textEntryFocused]: a text field / search box holds focus.
 *  - [SpaceKeyState.videoPlayerOnScreen]: a video player is on screen.
 *  - [SpaceKeyState.queueLoaded] is false: no audio queue is loaded.
 */
object MusicSpaceKey {

    /** The full set of inputs the guard decision depends on. */
    data class SpaceKeyState(
        /** A video player is currently on screen. */
        val videoPlayerOnScreen: Boolean,
        /** A text-entry surface (search box, rename field, …) currently holds focus. */
        val textEntryFocused: Boolean,
        /** True once an audio queue is loaded. */
        val queueLoaded: Boolean,
    )

    /** What the Space press resolves to. See [action]. */
    enum class Action {
        /** Do nothing. */
        None,

        /** Toggle play/pause. */
        TogglePlayPause,
    }

    /** Decides the Space-key behavior for [state], applying the guards above. */
    fun action(state: SpaceKeyState): Action = when {
        // Any guard alone suppresses the toggle, so the order of these checks does not change the
        // result.
        state.videoPlayerOnScreen -> Action.None
        state.textEntryFocused -> Action.None
        // With no queue loaded there is nothing to toggle, and consumes returns false so the press
        // is not handled here.
        !state.queueLoaded -> Action.None
        else -> Action.TogglePlayPause
    }

    /** True when the Space press is handled here (toggles play/pause). */
    fun consumes(state: SpaceKeyState): Boolean = action(state) != Action.None
}
