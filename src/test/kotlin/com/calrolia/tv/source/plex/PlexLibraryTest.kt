package com.calrolia.tv.source.plex

import com.calrolia.tv.model.BrowseFilter
import com.calrolia.tv.model.BrowseSort
import java.net.URI
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.TestInstance
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

/** Browsing a Plex server, a title's detail and its watched state, through the program's Plex catalog. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class PlexLibraryTest {
    private val plex = PlexStandIns()
    private val bundle = plex.connectedDevice()
    private val catalog = bundle.catalog

    @AfterAll fun stop() = plex.close()

    /**
     * Finds a library by its exact name, which is case-sensitive here, unlike the other backend
     * tests.
     */
    private fun library(name: String) = runBlocking { catalog.libraries().first { it.name == name } }

    @Test
    fun browseListsTheFilmsFoldersAndTheShowsSeasonsWithTheirArtwork() = runBlocking {
        val films = library("films")
        assertEquals("movies", films.collectionType)
        val page = catalog.items(films.id, 0, 50, 200, BrowseSort.NameAsc, BrowseFilter.None)
        // The films are listed in ascending name order starting at index 0; the call also passes
        // 50 and 200.
        assertEquals(listOf("Night Tram", "Paper Moon Garden", "Quiet Harbour"), page.items.map { it.title })
        // A poster comes through the server's photo transcoder, sized to the card.
        val poster = ImageIO.read(URI(page.items.first().posterUrl!!).toURL())
        // The poster is fetched and decoded, and its width must equal the 200 requested in
        // items().
        assertEquals(200, poster.width)
        // Each letter at its first row: the walked folder level for films, Plex's per-letter counts summed for music ("The Placeholders" files under P).
        assertEquals(mapOf('N' to 0, 'P' to 1, 'Q' to 2), catalog.libraryLetterIndex(films.id, false, BrowseFilter.None))
        // Descending order flips the rows: Q is at row 0, P at row 1 and N at row 2.
        assertEquals(mapOf('Q' to 0, 'P' to 1, 'N' to 2), catalog.libraryLetterIndex(films.id, true, BrowseFilter.None))
        // Music has only a P entry at row 0.
        assertEquals(mapOf('P' to 0), catalog.libraryLetterIndex(library("music").id, false, BrowseFilter.None))
        // The shows library holds a single item, which must be a Series.
        val show = catalog.items(library("shows").id, 0, 50, 200, BrowseSort.NameAsc, BrowseFilter.None).items.single()
        assertEquals("Series", show.itemType)
        // A series' children are its seasons, listed in order.
        assertEquals(listOf("Season 1", "Season 2"), catalog.allChildren(show.id, 200, show.itemType).map { it.title })
        // A genre filter goes to the server's flat listing.
        val drama = catalog.items(films.id, 0, 50, 200, BrowseSort.NameAsc, BrowseFilter(genre = "Drama"))
        assertEquals(listOf("Night Tram"), drama.items.map { it.title })
        // The library genres are Drama and Romance, while the Drama filter above leaves only Night
        // Tram.
        assertEquals(listOf("Drama", "Romance"), catalog.libraryGenres(films.id))
    }

    @Test
    fun aTitlesDetailAndFlagsComeFromItsMetadata() = runBlocking {
        val id = plex.server.ratingKeyOf("films/Night Tram (2015)/Night Tram (2015).mp4")!!
        val detail = assertNotNull(catalog.itemDetail(id))
        assertEquals("Night Tram", detail.title)
        assertEquals(2015, detail.year)
        assertEquals("Two strangers ride the last tram across a sleeping city.", detail.overview)
        assertEquals(listOf("Drama", "Romance"), detail.genres)
        assertEquals(7.4f, detail.communityRating)
        // 90 minutes is 5_400_000 ms.
        assertEquals(90 * 60_000L, detail.runtimeMs)
        assertFalse(detail.played)
        val flags = catalog.mediaFlags(id)
        // The flags are compared in one list: resolution, video codec, aspect ratio, audio codec
        // and channel label.
        assertEquals(listOf("1080p", "H264", "1.78:1", "AAC", "Stereo"), listOf(flags.resolutionLabel, flags.videoCodec, flags.aspectRatio, flags.audioCodec, flags.audioChannelsLabel))
    }

    @Test
    fun watchedStateAndResumeReachTheServer() = runBlocking {
        val id = plex.server.ratingKeyOf("films/Paper Moon Garden (1999)/Paper Moon Garden (1999).mkv")!!
        catalog.markWatched(id)
        // After marking the film watched, the server's play state is the pair (1, 0L).
        assertEquals(1 to 0L, plex.server.playState(id))
        assertTrue(catalog.itemDetail(id)!!.played)
        catalog.markUnwatched(id)
        // Marking it unwatched brings the first part of the play state back to 0.
        assertEquals(0, plex.server.playState(id).first)
        catalog.setResumePosition(id, 600_000L)
        // The resume position is stored on the server in milliseconds.
        assertEquals(600_000L, plex.server.playState(id).second)
        // With a resume position set, this item is the only entry in the resume list.
        assertEquals(listOf(id), catalog.resumeItems(10, 200).map { it.id })
    }
}
