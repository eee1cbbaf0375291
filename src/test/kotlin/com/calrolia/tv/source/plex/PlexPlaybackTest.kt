package com.calrolia.tv.source.plex

import com.calrolia.tv.model.BrowseFilter
import com.calrolia.tv.model.BrowseSort
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.TestInstance
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Playing from a Plex server: a film direct and over HLS, its subtitles, an album's tracks, and photos. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class PlexPlaybackTest {
    private val plex = PlexStandIns()
    private val bundle = plex.connectedDevice()
    private val film = "films/Night Tram (2015)/Night Tram (2015).mp4"

    @AfterAll fun stop() = plex.close()

    /**
     * Reads the whole body with no status check of its own; HttpURLConnection throws an
     * IOException from inputStream on an error status, which fails the test.
     */
    private fun fetch(url: String): ByteArray = (URI(url).toURL().openConnection() as HttpURLConnection).inputStream.use { it.readBytes() }

    @Test
    fun aFilmPlaysDirectWithItsSidecarSubtitleAndIsWatchedOnceStoppedNearTheEnd() = runBlocking {
        val id = plex.server.ratingKeyOf(film)!!
        // With the last two arguments null the target is a direct play, unlike the capped call in
        // the next test.
        val target = assertNotNull(bundle.playback.resolve(id, 0L, null, null))
        assertFalse(target.isTranscode)
        assertContentEquals(File(plex.media, film).readBytes(), fetch(target.streamUrl))
        val subtitle = target.subtitles.single()
        assertEquals("srt", subtitle.codec)
        assertTrue(fetch(subtitle.url).decodeToString().contains("The last tram leaves at midnight."))
        bundle.playback.reportStart(target, 0L)
        // 95% of the runtime counts as near the end; a 5 400 000 ms runtime gives 5 130 000. The
        // first value of the play state pair then reads one view.
        bundle.playback.reportStopped(target, target.runtimeMs * 95 / 100)
        assertEquals(1, plex.server.playState(id).first)
    }

    @Test
    fun aCappedPlayTranscodesOverHlsBurnsTheChosenSubtitleAndStopsItsSession() = runBlocking {
        val id = plex.server.ratingKeyOf(film)!!
        val streamId = PlexSubtitles.read(plex.session(), id).streams.single().id!!.toInt()
        val target = assertNotNull(bundle.playback.resolve(id, 60_000L, 2_000_000L, streamId))
        assertTrue(target.isTranscode)
        assertEquals(streamId, target.burnedInSubtitleIndex)
        val playlist = fetch(target.streamUrl).decodeToString()
        assertTrue(playlist.startsWith("#EXTM3U"))
        // The part's own subtitle choice is put back once the decision is made.
        assertNull(PlexSubtitles.read(plex.session(), id).selectedId)
        bundle.playback.reportStopped(target, 120_000L)
        assertEquals(120_000L, plex.server.playState(id).second)
        // No open session left shows that the stop also ended the transcode session on the server.
        assertTrue(plex.server.openSessions().isEmpty())
    }

    @Test
    fun anAlbumsTracksStreamAndPhotosComeSizedFromTheTranscoder() = runBlocking {
        val music = bundle.catalog.libraries().first { it.collectionType == "music" }
        // The 200 here, and the 300 used for photos below, are passed on to allChildren; the
        // photo's returned width is checked against that 300.
        val artist = bundle.catalog.items(music.id, 0, 10, 200, BrowseSort.NameAsc, BrowseFilter.None).items.single()
        val album = bundle.catalog.allChildren(artist.id, 200, artist.itemType).single()
        val tracks = bundle.catalog.allChildren(album.id, 200, album.itemType)
        assertEquals(listOf("Opening Tone", "Sine Wave Blues", "Closing Hum"), tracks.map { it.title })
        // tracks[1] is the second track, which is why the expected bytes come from the 02 file.
        val stream = assertNotNull(bundle.audio.stream(tracks[1].id))
        assertContentEquals(File(plex.media, "music/The Placeholders/Test Pattern (2020)/02 - Sine Wave Blues.mp3").readBytes(), fetch(stream.streamUrl))
        val photos = bundle.catalog.libraries().first { it.collectionType == "photos" }
        val holiday = bundle.catalog.items(photos.id, 0, 10, 300, BrowseSort.NameAsc, BrowseFilter.None).items.first { it.title == "Holiday 2023" }
        val beach = bundle.catalog.allChildren(holiday.id, 300, holiday.itemType).first { it.title == "beach" }
        assertEquals("Photo", beach.itemType)
        val image = javax.imageio.ImageIO.read(URI(beach.posterUrl!!).toURL())
        assertEquals(300, image.width)
    }
}
