package com.calrolia.tv.music

import com.calrolia.tv.library.CatalogAudioFolders
import com.calrolia.tv.player.AudioPlaybackState
import com.calrolia.tv.player.PlayAction
import com.calrolia.tv.player.RepeatMode
import kotlinx.coroutines.delay
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** Playing a music folder from the library, through the program's player, against the stand-in. */
class MusicPlaybackTest : OnStandIn() {

    private fun track(n: Int) = server.track(n)
    private fun Device.playing(n: Int) = plays(track(n))

    @Test
    fun anArtistFolderPlaysWithItsAlbumsInOrderSkipsSeeksReportsAndEnds() = withPlayer(server) {
        // The wall hands over the artist card as listed; its album is a subfolder.
        val music = bundle.catalog.libraries().first { it.collectionType == "music" }
        val artist = bundle.catalog.allChildren(music.id).first { it.isFolder }
        flow.controller.playFolder(CatalogAudioFolders(bundle.catalog, artist.id, artist.itemType), artist.id, PlayAction(includeSubfolders = true))
        assertEquals(listOf("Opening Tone", "Sine Wave Blues", "Closing Hum"), flow.state.value.queue.map { it.title })
        until("the first track plays") { flow.playbackState.value == AudioPlaybackState.PLAYING }
        assertTrue(device.playing(0), device.output.url)
        until("the start is reported") { server.userData("alice", track(0)).lastPlayedDate != null }

        // Seek, then Next: the first track's stop carries where it was left.
        flow.controller.seekTo(60_000)
        until("the seek lands") { flow.positionMs.value == 60_000L }
        delay(100) // the reporter reads the position off its own collector
        flow.controller.next()
        until("the second track plays") { device.playing(1) && flow.playbackState.value == AudioPlaybackState.PLAYING }
        until("the stop is reported") { server.userData("alice", track(0)).playbackPositionTicks == 60_000L * 10_000 }

        // Played out, the second track moves on by itself, and the controller follows.
        device.advance(181_000)
        until("the third track plays") { flow.state.value.cursor == 2 && device.playing(2) && flow.playbackState.value == AudioPlaybackState.PLAYING }

        // Repeat off: the end of the last track ends the queue, reported as played.
        device.advance(181_000)
        until("the queue ends") { flow.state.value.isEmpty }
        until("the last track counts as played") { server.userData("alice", track(2)).played }
    }

    @Test
    fun repeatAllWrapsAndRepeatOneRestartsAtTheEndOfAnItem() = withPlayer(server) {
        flow.controller.setRepeat(RepeatMode.ALL)
        flow.controller.play(albumTracks(server))
        flow.controller.skipToQueueIndex(2)
        until("the last track plays") { device.playing(2) && flow.playbackState.value == AudioPlaybackState.PLAYING }
        device.advance(181_000)
        until("the queue wraps to the top") { flow.state.value.cursor == 0 && device.playing(0) && flow.playbackState.value == AudioPlaybackState.PLAYING }

        flow.controller.setRepeat(RepeatMode.ONE)
        device.advance(90_000)
        until("half way") { flow.positionMs.value == 90_000L }
        device.advance(91_000)
        until("the same track starts again") { flow.positionMs.value == 0L && flow.playbackState.value == AudioPlaybackState.PLAYING }
        assertEquals(0, flow.state.value.cursor)
        assertTrue(device.playing(0))
    }
}
