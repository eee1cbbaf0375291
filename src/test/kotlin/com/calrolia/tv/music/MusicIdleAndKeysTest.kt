@file:OptIn(InternalComposeUiApi::class) // the key events a window would hand over

package com.calrolia.tv.music

import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import com.calrolia.tv.onKey
import com.calrolia.tv.player.AudioPlaybackState
import com.calrolia.tv.player.MusicScreensaverController
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The screensaver while listening, and Space and the media keys, on the program's player. */
class MusicIdleAndKeysTest : OnStandIn() {
    @Test
    fun theScreensaverShowsOnlyAfterIdlingWhileListeningAndAKeyWakesItWithoutActing() {
        var now = 0L
        val saver = MusicScreensaverController(delayMs = 1_000, clock = { now })
        saver.onConditions(AudioPlaybackState.PAUSED, surfaceAllows = true)
        assertNull(saver.msUntilDue())
        saver.onConditions(AudioPlaybackState.PLAYING, surfaceAllows = true)
        now = 600
        // Buffering holds the countdown where it was; a repeated PLAYING does not push it back.
        saver.onConditions(AudioPlaybackState.BUFFERING, surfaceAllows = true)
        saver.onConditions(AudioPlaybackState.PLAYING, surfaceAllows = true)
        assertEquals(400L, saver.msUntilDue())
        now = 1_000
        saver.showIfDue()
        assertTrue(saver.isVisible)
        // The waking key and its key-up are swallowed; the next key reaches the screen and re-arms.
        assertTrue(saver.interceptKeyEvent(KeyEventType.KeyDown))
        assertTrue(saver.interceptKeyEvent(KeyEventType.KeyUp))
        assertFalse(saver.isVisible)
        now = 1_500
        assertFalse(saver.interceptKeyEvent(KeyEventType.KeyDown))
        assertEquals(1_000L, saver.msUntilDue())
        // A video on screen stops it.
        saver.onConditions(AudioPlaybackState.PLAYING, surfaceAllows = false)
        assertNull(saver.msUntilDue())
    }

    @Test
    fun spacePausesAndResumesAQueueAndTheMediaKeysStepButVideoAndNoQueueKeepThem() = withPlayer(server) {
        val space = KeyEvent(Key.Spacebar, KeyEventType.KeyDown)
        assertFalse(music.onKey(space, videoPlayerOnScreen = false))
        flow.controller.play(albumTracks(server))
        until("the album plays") { flow.playbackState.value == AudioPlaybackState.PLAYING }
        assertTrue(music.onKey(space, videoPlayerOnScreen = false))
        until("Space pauses") { flow.playbackState.value == AudioPlaybackState.PAUSED }
        assertFalse(music.onKey(space, videoPlayerOnScreen = true))
        assertTrue(music.onKey(space, videoPlayerOnScreen = false))
        until("Space resumes") { flow.playbackState.value == AudioPlaybackState.PLAYING }
        assertTrue(music.onKey(KeyEvent(Key.MediaNext, KeyEventType.KeyDown), videoPlayerOnScreen = false))
        until("Next moves on") { device.plays(server.track(1)) }
        assertTrue(music.onKey(KeyEvent(Key.MediaStop, KeyEventType.KeyDown), videoPlayerOnScreen = false))
        assertTrue(flow.state.value.isEmpty)
    }
}
