/*
 * Drives the detail page's Play through music.playDetail on a fresh player from withPlayer, then
 * reads the shared AudioFlow state and the test Device to see what started. playDetail answers
 * false for an item the music player declines and true once it has queued audio. Each check polls
 * with until because the engine opens streams on its own coroutines.
 */
package com.calrolia.tv.music

import com.calrolia.tv.playDetail
import com.calrolia.tv.player.AudioPlaybackState
import com.calrolia.tv.player.QueueKind
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** The detail page's Play: a track, an album and an audiobook go to the music player, a film does not. */
class MusicDetailPlayTest : OnStandIn() {

    @Test
    fun detailPlayQueuesATrackAloneAnAlbumWholeAndLeavesAFilmToTheVideoPlayer() = withPlayer(server) {
        // The film is found by its file path on the server; a false return must leave the audio
        // queue empty, so the video player can take the item.
        val film = bundle.catalog.itemDetail(server.itemId("films/Quiet Harbour (2021).mp4")!!)!!
        assertFalse(music.playDetail(bundle.catalog, film))
        assertTrue(flow.state.value.isEmpty)

        // A single track's detail queues only that track, so the queue holds 1 item rather than
        // its album's three.
        assertTrue(music.playDetail(bundle.catalog, bundle.catalog.itemDetail(server.track(2))!!))
        until("the track plays alone") { device.plays(server.track(2)) && flow.state.value.queue.size == 1 }

        // Play on the album replaces the one-track queue with all three tracks and starts at index
        // 0.
        assertTrue(music.playDetail(bundle.catalog, bundle.catalog.itemDetail(server.itemId(ALBUM)!!)!!))
        until("the album plays from its first track") { device.plays(server.track(0)) && flow.state.value.queue.size == 3 }
        // Checks kind and state together: the album is queued as MUSIC, not AUDIOBOOK, and is
        // playing.
        assertEquals(QueueKind.MUSIC to AudioPlaybackState.PLAYING, flow.state.value.kind to flow.playbackState.value)
    }

    @Test
    fun anAudiobooksResumeTakesItsUnfinishedPartAndStartOverItsFirst() = withPlayer(server) {
        // The sample album read as a book of three parts, the first one finished.
        bundle.catalog.markWatched(server.track(0))
        // Copying the album detail with itemType AudioBook makes playDetail treat it as a book.
        // Track 0 is marked watched just above, so Resume must pick track 1.
        val book = bundle.catalog.itemDetail(server.itemId(ALBUM)!!)!!.copy(itemType = "AudioBook")
        // A nonzero startMs takes the Resume path. The startMs = 0 call below takes Start over,
        // which begins at part one with cursor 0 despite the watched mark.
        assertTrue(music.playDetail(bundle.catalog, book, startMs = 1L))
        until("Resume plays part two") { device.plays(server.track(1)) && flow.state.value.kind == QueueKind.AUDIOBOOK }
        assertTrue(music.playDetail(bundle.catalog, book, startMs = 0L))
        until("Start over plays part one") { device.plays(server.track(0)) && flow.state.value.cursor == 0 }
    }

    @Test
    fun aBookInPartsPlaysAsOneQueueFromThePlaceLeftAndGoesOnToTheNextPart() = withPlayer(server) {
        val book = "comics/The Lighthouse Keeper (2018)"
        val parts = listOf("01 - Arrival", "02 - The Lamp", "03 - Storm").map { server.itemId("$book/$it.mp3")!! }
        // A resume point of 65_000 ms (1:05) on part two makes that part the start, at that
        // position.
        bundle.catalog.setResumePosition(parts[1], 65_000)
        assertTrue(music.playDetail(bundle.catalog, bundle.catalog.itemDetail(server.itemId(book)!!)!!))
        until("part two resumes at 1:05") { device.plays(parts[1]) && device.output.positionMs == 65_000L }
        // Played from the folder's detail, the three parts form one AUDIOBOOK queue.
        assertEquals(QueueKind.AUDIOBOOK to 3, flow.state.value.let { it.kind to it.queue.size })
        // Moving the clock an hour runs far past part two's end, so the engine must go on to part
        // three by itself.
        device.advance(60 * 60_000L)
        until("part three follows") { device.plays(parts[2]) }
    }
}
