package com.calrolia.tv.library

import com.calrolia.tv.player.AudioPlayerState

/**
 * The pure model for the music transport pane. The blade entry is [ENTRY_LABEL];
 * picking it swaps the blade to a transport: Play/Pause + Stop, then
 * Next/Previous only while the player reports them, and a Now-Playing row ([Act.NowPlaying]).
 *
 * Everything here is a pure function of a snapshot; the host applies the results.
 */
object MusicTransport {

    /** One transport row. */
    enum class Act { PlayPause, Stop, Next, Previous, NowPlaying }

    /** The top-level blade entry label. */
    const val ENTRY_LABEL = "Music..."
    /** The blade title once the transport is showing. */
    const val TITLE = "MUSIC"

    /**
     * Where focus returns once the transport is dismissed: a wall index, or the
     * current sidebar row.
     */
    sealed interface Raise {
        data class Wall(val index: Int) : Raise
        object Sidebar : Raise
    }

    /**
     * The focus moves applied once the transport is dismissed. The host
     * implements these with the wall and sidebar moves.
     */
    class Dismiss(
        val stepWallFocus: (Int) -> Unit,
        val setNavTransition: (Boolean) -> Unit,
        val focusCurrentSidebarRow: () -> Unit,
        val dropNavTransitionAfterLanding: () -> Unit,
    )

    /** What a transport [Act] reaches; the host implements each against the player. */
    class Actions(
        val onPlayPause: () -> Unit,
        val onStop: () -> Unit,
        val onNext: () -> Unit,
        val onPrevious: () -> Unit,
        val onOpenNowPlaying: () -> Unit,
        val onDismiss: () -> Unit,
    )

    /** Whether the blade entry is reachable at all: only while a track is loaded. */
    fun isReachable(state: AudioPlayerState?): Boolean = state?.current != null

    /**
     * The top-level blade rows: the single "Music..." entry whenever music is
     * reachable, else nothing.
     */
    fun entryRows(state: AudioPlayerState?): List<BladeRow> =
        if (isReachable(state)) listOf(BladeRow(ENTRY_LABEL, active = true)) else emptyList()

    /**
     * The entry row's absolute index, or -1 when it is not in the list.
     * [rowsAbove] is the count of rows listed before it.
     */
    fun entryRowIndex(state: AudioPlayerState?, rowsAbove: Int): Int =
        if (isReachable(state)) rowsAbove else -1

    /**
     * The transport Acts in order: Play/Pause, Stop, then Next/Previous only
     * while [AudioPlayerState.hasNext]/`hasPrevious`, then Now Playing.
     */
    fun acts(state: AudioPlayerState?): List<Act> =
        buildList {
            // Row positions shift when Next or Previous is absent. A row index therefore maps to
            // an Act only through this same list, never through fixed positions.
            add(Act.PlayPause)
            add(Act.Stop)
            // A null state adds neither Next nor Previous. Play/Pause, Stop and Now Playing are
            // always present.
            if (state?.hasNext == true) add(Act.Next)
            if (state?.hasPrevious == true) add(Act.Previous)
            add(Act.NowPlaying)
        }

    /** The row label for an [act], reflecting play state on the play/pause row. */
    fun label(act: Act, playing: Boolean): String = when (act) {
        // The label names the action the press will take, so a playing track shows "Pause".
        Act.PlayPause -> if (playing) "Pause" else "Play"
        Act.Stop -> "Stop"
        Act.Next -> "Next track"
        Act.Previous -> "Previous track"
        Act.NowPlaying -> "Now playing"
    }

    /** The transport rows for [acts], none of them selectable. */
    fun rows(acts: List<Act>, playing: Boolean): List<BladeRow> =
        acts.map { BladeRow(label(it, playing), active = false) }

    /** The playing track's title, if any. */
    fun nowPlaying(state: AudioPlayerState?): String? = state?.current?.title

    /** Applies the picked [act] to the host through the [actions]. */
    fun press(act: Act, actions: Actions) {
        when (act) {
            Act.PlayPause -> actions.onPlayPause()
            Act.Stop -> {
                // The player is stopped before the transport is dismissed. No other Act dismisses
                // it.
                actions.onStop()
                // Stop also dismisses the transport.
                actions.onDismiss()
            }
            Act.Next -> actions.onNext()
            Act.Previous -> actions.onPrevious()
            Act.NowPlaying -> actions.onOpenNowPlaying()
        }
    }

    /** Returns focus per [raise] once the transport is dismissed. */
    fun dismiss(raise: Raise, dismiss: Dismiss) {
        when (raise) {
            is Raise.Wall -> dismiss.stepWallFocus(raise.index)
            Raise.Sidebar -> {
                // The transition flag is raised before the focus move and dropped only after
                // landing, so the sidebar move happens with it set.
                dismiss.setNavTransition(true)
                dismiss.focusCurrentSidebarRow()
                dismiss.dropNavTransitionAfterLanding()
            }
        }
    }
}
