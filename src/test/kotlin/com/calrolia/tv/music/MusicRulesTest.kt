/*
 * Checks the rules under music playback one at a time. These cover FolderQueue.build's order and
 * cycle handling on a hand-made folder tree, AudioPlayerController's shuffle, repeat and Previous,
 * the audiobook start part, a stream that cannot be opened, and VolumeNormalization's gain. Most
 * tests run inside withPlayer and poll with until, since the engine reacts on its own coroutines.
 * The folder test needs only runBlocking because building a queue suspends but plays nothing.
 */
package com.calrolia.tv.music

import com.calrolia.tv.player.AudioEngineItem
import com.calrolia.tv.player.AudioFolderEntry
import com.calrolia.tv.player.AudioFolderReader
import com.calrolia.tv.player.AudioPlaybackState
import com.calrolia.tv.player.AudioPlayerController
import com.calrolia.tv.player.AudioTrack
import com.calrolia.tv.player.DeviceAudioEngine
import com.calrolia.tv.player.FolderQueue
import com.calrolia.tv.player.PlayAction
import com.calrolia.tv.player.QueueKind
import com.calrolia.tv.player.RepeatMode
import com.calrolia.tv.player.VolumeNormalization
import com.calrolia.tv.player.VolumeNormalization.GainContext
import com.calrolia.tv.playAudiobook
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The rules music playback rests on: queue order, shuffle, repeat, resume part, loudness. */
class MusicRulesTest : OnStandIn() {

    /**
     * Makes a track whose title is its id, so queue results can be compared by id alone.
     */
    private fun t(id: String) = AudioFolderEntry.Track(AudioTrack(id, id))

    @Test
    fun aFolderQueueTakesItsOwnTracksFirstWalksEachFolderOnceAndStopsAtTheDepthCap() = runBlocking {
        // root links to a and b, a links back to root and on to deep, and b links back to a. The
        // two cycles test that each folder is walked once.
        val tree = mapOf(
            "root" to listOf(AudioFolderEntry.Folder("a", "A"), t("r1"), AudioFolderEntry.Folder("b", "B"), t("r2")),
            "a" to listOf(t("a1"), AudioFolderEntry.Folder("root", "back up"), AudioFolderEntry.Folder("deep", "Deep")),
            "b" to listOf(t("b1"), AudioFolderEntry.Folder("a", "A again")),
            "deep" to listOf(t("d1")),
        )
        // getValue throws on an unknown id, so every folder linked in the tree must be a key of
        // the map.
        val reader = object : AudioFolderReader {
            override suspend fun children(folderId: String) = tree.getValue(folderId)
        }
        // Without subfolders, only root's own tracks come out, in listed order, even though
        // folders sit between them.
        assertEquals(listOf("r1", "r2"), FolderQueue.build(reader, "root", includeSubfolders = false).map { it.id })
        // With subfolders, root's own tracks come first. Then a yields a1, its link back to root
        // is skipped as already visited, and deep yields d1. Finally b yields b1, and its link to
        // a is skipped.
        assertEquals(listOf("r1", "r2", "a1", "d1", "b1"), FolderQueue.build(reader, "root", includeSubfolders = true).map { it.id })
        // With maxDepth = 2, deep, one level below a, lies past the cap: d1 is gone while a1 and
        // b1 remain.
        assertEquals(listOf("r1", "r2", "a1", "b1"), FolderQueue.build(reader, "root", true, maxDepth = 2).map { it.id })
    }

    @Test
    fun shuffleStartsAtTheChosenTrackAndOffReturnsToTheRealOrderButNeverForAnAudiobook() = withPlayer(server) {
        val tracks = albumTracks(server)
        // A separate controller with Random(7) makes the shuffle repeatable. The checks below hold
        // for any seed, since they test only the first slot and the set of indices.
        val controller = AudioPlayerController(DeviceAudioEngine(device.output, scope), bundle.audio, scope, Random(7))
        // With startAt = 1 and shuffle on, the chosen index must lead playOrder; the rest may come
        // in any order.
        controller.play(tracks, startAt = 1, action = PlayAction(shuffle = true))
        assertEquals(1, controller.state.value.playOrder.first())
        assertEquals(listOf(0, 1, 2), controller.state.value.playOrder.sorted())
        until("the chosen track plays") { device.plays(server.track(1)) }

        // Turning shuffle off restores 0, 1, 2 and keeps the cursor on the playing track, index 1.
        controller.setShuffle(false)
        assertEquals(listOf(0, 1, 2) to 1, controller.state.value.let { it.playOrder to it.cursor })
        // Next at the end with repeat off stays; with repeat all it wraps.
        controller.skipToQueueIndex(2)
        until("track three plays") { device.plays(server.track(2)) && controller.state.value.cursor == 2 }
        // At the last index with repeat off, next() leaves the cursor at 2.
        controller.next()
        assertEquals(2, controller.state.value.cursor)
        controller.setRepeat(RepeatMode.ALL)
        // With repeat ALL, the same next() wraps to index 0.
        controller.next()
        until("Next wraps to the first track") { device.plays(server.track(0)) && controller.state.value.cursor == 0 }

        // An audiobook resumes in the part it was left in, at its position, and keeps its order.
        controller.playAudiobook(tracks, startAt = 2, startPositionMs = 42_000)
        // Shuffle requested on an audiobook queue leaves playOrder in part order.
        controller.setShuffle(true)
        assertEquals(QueueKind.AUDIOBOOK to listOf(0, 1, 2), controller.state.value.let { it.kind to it.playOrder })
        // The engine opens part three at startPositionMs, 42_000 ms.
        until("part three opens at 42 s") { device.plays(server.track(2)) && device.output.positionMs == 42_000L }
    }

    @Test
    fun anAudiobookResumesAtItsFirstUnfinishedPart() = withPlayer(server) {
        // The sample album read as a book of three parts, the first one finished.
        bundle.catalog.markWatched(server.track(0))
        // The album is played as a book by id with type MusicAlbum. Track 0 was marked watched
        // just before, so the first unfinished part is index 1.
        music.playAudiobook(bundle.catalog, server.itemId(ALBUM)!!, "MusicAlbum")
        until("part two plays") { device.plays(server.track(1)) && flow.playbackState.value == AudioPlaybackState.PLAYING }
        assertEquals(QueueKind.AUDIOBOOK to 1, flow.state.value.let { it.kind to it.cursor })
    }

    @Test
    fun previousRestartsPastThreeSecondsElseStepsBack() = withPlayer(server) {
        flow.controller.play(albumTracks(server))
        flow.controller.skipToQueueIndex(1)
        until("track two plays") { device.plays(server.track(1)) && flow.playbackState.value == AudioPlaybackState.PLAYING }
        // Five seconds is past three, so the first previous() restarts track two at 0 and keeps
        // the cursor at 1.
        device.advance(5_000)
        until("five seconds in") { flow.positionMs.value == 5_000L }
        flow.controller.previous()
        until("track two restarts") { flow.positionMs.value == 0L }
        assertEquals(1, flow.state.value.cursor)
        // Now near 0 ms, previous() steps back to index 0 instead.
        flow.controller.previous()
        until("track one plays") { device.plays(server.track(0)) }
        assertEquals(0, flow.state.value.cursor)
    }

    @Test
    fun aStreamThatCannotBeOpenedLeavesTheEngineIdle() = withPlayer(server) {
        val engine = DeviceAudioEngine(device.output, scope)
        // The engine is built outside the signed-in source, and the URL carries no access token.
        // It must end IDLE at index 0 with no URL left open on the output.
        engine.setQueue(listOf(AudioEngineItem("x", "${server.baseUrl}/Audio/${server.track(0)}/universal", "No sign-in")))
        engine.play()
        until("the engine gives up") { engine.currentIndex.value == 0 && engine.playbackState.value == AudioPlaybackState.IDLE }
        assertEquals(null, device.output.url)
        // This engine is not the flow's, so withPlayer would not release it; it is released here.
        engine.release()
    }

    @Test
    fun loudnessCutsButNeverBoostsPrefersTheAlbumInOrderAndFollowsTheSavedSetting() = withPlayer(server) {
        // A positive 4 dB gain still yields 1, because normalization only cuts.
        assertEquals(1f, VolumeNormalization.linearGain(true, 4f, null, GainContext.Loose))
        // With normalization off, the result is 1 whatever the gains.
        assertEquals(1f, VolumeNormalization.linearGain(false, -6f, -6f, GainContext.Album))
        // A NaN track gain counts as no gain, so the result is 1.
        assertEquals(1f, VolumeNormalization.linearGain(true, Float.NaN, null, GainContext.Loose))
        // In the Loose context the track's -20 dB wins over the album's -6 dB: 10^(-20/20) = 0.1.
        assertEquals(0.1f, VolumeNormalization.linearGain(true, -20f, -6f, GainContext.Loose), 0.001f)

        // Every track is set to -20 dB and the album to -6 dB, so the output gain shows which one
        // was chosen.
        val tracks = albumTracks(server).map { it.copy(normalizationGainDb = -20f) }
        flow.controller.play(tracks, album = AudioPlayerController.AlbumProvenance(gainDb = -6f))
        until("the first track plays") { device.plays(server.track(0)) }
        // Fresh prefs leave normalization off, so the gain stays 1 until the setting is saved.
        assertEquals(1f, device.output.gain)
        prefs.saveVolumeNormalization(true)
        // Saved on, an album played in order uses the album gain: 10^(-6/20) ≈ 0.501.
        until("the album gain applies") { kotlin.math.abs(device.output.gain - 0.501f) < 0.001f }
        flow.controller.setShuffle(true)
        // Once shuffled, the album context is dropped and the track's -20 dB gives 0.1.
        until("shuffled, the track's own gain applies") { kotlin.math.abs(device.output.gain - 0.1f) < 0.001f }
        prefs.saveVolumeNormalization(false)
        until("off again") { device.output.gain == 1f }
    }
}
