package com.calrolia.tv.player

/**
 * Classification of a pressed media key into the one of four consumers that answers it.
 * A key that no consumer takes falls to `Nobody`.
 */
object MusicMediaKeys {
    /** The closed set of music key actions that a keypress may produce. */
    enum class MediaKeyAction {
        None,
        Toggle,
        Resume,
        Pause,
        Stop,
        Next,
        Previous,
    }

    /** The media key that was pressed. */
    enum class MediaKey {
        PlayPause,
        Play,
        Pause,
        Stop,
        Next,
        Previous,
    }

    /** Which party answers a keypress given the live state. */
    enum class Answer {
        Host,
        VideoPlayer,
        Session,
        Nobody,
    }

    /** The live state the classifier reads. */
    data class MediaKeyState(
        val videoPlayerOnScreen: Boolean,
        val queueLoaded: Boolean,
    )

    /** The keys the VideoPlayer surface answers. */
    val VIDEO_PLAYER_KEYS: Set<MediaKey> = setOf(
        MediaKey.PlayPause,
        MediaKey.Play,
        MediaKey.Pause,
        MediaKey.Stop,
        MediaKey.Next,
        MediaKey.Previous,
    )

    /** The keys an active session answers. */
    val SESSION_KEYS: Set<MediaKey> = setOf(
        MediaKey.PlayPause,
        MediaKey.Play,
        MediaKey.Pause,
        MediaKey.Stop,
        MediaKey.Next,
        MediaKey.Previous,
    )

    /**
     * The host's action for a keypress, as a pure function. With the VideoPlayer on screen or no queue loaded,
     * every key yields `None`.
     */
    fun hostAction(key: MediaKey, state: MediaKeyState): MediaKeyAction = when {
        /**
         * This is checked before the queue, so the host yields None while the VideoPlayer is on
         * screen even with a queue loaded.
         */
        state.videoPlayerOnScreen -> MediaKeyAction.None
        !state.queueLoaded -> MediaKeyAction.None
        else -> when (key) {
            MediaKey.PlayPause -> MediaKeyAction.Toggle
            MediaKey.Play -> MediaKeyAction.Resume
            MediaKey.Pause -> MediaKeyAction.Pause
            MediaKey.Stop -> MediaKeyAction.Stop
            MediaKey.Next -> MediaKeyAction.Next
            MediaKey.Previous -> MediaKeyAction.Previous
        }
    }

    /** Whether the host itself handles the press, i.e. `hostAction(key, state) != None`. */
    fun hostConsumes(key: MediaKey, state: MediaKeyState): Boolean = hostAction(key, state) != MediaKeyAction.None

    /**
     * The single party that answers a keypress for this `(key, state)`. The precedence is Host, then VideoPlayer,
     * then Session.
     */
    fun answeredBy(key: MediaKey, state: MediaKeyState): Answer = when {
        // Host is checked first. Play with no VideoPlayer and a loaded queue gives Host (Resume).
        // The same press with the VideoPlayer on screen gives VideoPlayer. With neither, it gives
        // Nobody.
        hostConsumes(key, state) -> Answer.Host
        // VIDEO_PLAYER_KEYS holds every MediaKey, so this branch is decided by videoPlayerOnScreen
        // alone.
        state.videoPlayerOnScreen && key in VIDEO_PLAYER_KEYS -> Answer.VideoPlayer
        state.queueLoaded && key in SESSION_KEYS -> Answer.Session
        else -> Answer.Nobody
    }
}
