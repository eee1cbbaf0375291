package com.calrolia.tv.detail

import com.calrolia.tv.signedInSource
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import com.calrolia.stubs.jellyfin.JellyfinStandIn
import com.calrolia.stubs.jellyfin.makeSampleMedia
import com.calrolia.tv.audiobook.AudiobookCopy
import com.calrolia.tv.audiobook.Audiobooks
import com.calrolia.tv.loadDetailPage
import com.calrolia.tv.model.CreditKind
import com.calrolia.tv.model.MediaDetail
import com.calrolia.tv.model.WatchedCopy
import com.calrolia.tv.model.WatchedMark
import com.calrolia.tv.openPrefs
import com.calrolia.tv.source.MediaCatalog
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.TestInstance
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The title detail page: the program's own load, catalog and rules against the Jellyfin stand-in. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class DetailPageTest {
    private val media: File = Files.createTempDirectory("calrolia-media").toFile().also { makeSampleMedia(it) }
    private lateinit var server: JellyfinStandIn
    private lateinit var catalog: MediaCatalog

    @BeforeAll fun start() = runBlocking {
        // One server is started for the whole class and reused by every test; stop closes it.
        server = JellyfinStandIn.start(media)
        val prefs = openPrefs(Files.createTempDirectory("calrolia-config").toFile())
        // The media source as the program's start builds it.
        val bundle = signedInSource(prefs, server.baseUrl).bundle
        catalog = bundle.catalog
    }

    @AfterAll fun stop() { server.close() }

    /**
     * Maps a path in the sample media to the server's item id, failing at once if the server has
     * no such item.
     */
    private fun id(path: String) = server.itemId(path)!!

    @Test
    fun aShowWalksThroughItsSeasonsToAnEpisodeAndAFilmShowsItsHeroAndCast() = runBlocking {
        // A show is a folder whose children are its seasons in order; a season's children are its
        // episodes.
        val show = loadDetailPage(catalog, id("shows/Harbour Lights (2019)"))
        assertTrue(show.detail!!.isFolder)
        assertEquals(listOf("Season 1", "Season 2"), show.children.map { it.title })
        val season = loadDetailPage(catalog, show.children.first().id)
        assertEquals(listOf("Arrival", "Low Tide", "Fog Bell"), season.children.map { it.title })
        val episode = loadDetailPage(catalog, season.children.first().id).detail!!
        assertFalse(episode.isFolder)
        // The episode carries its series name and episode number, compared here as one pair.
        assertEquals("Harbour Lights" to 1, episode.seriesName to episode.episodeNumber)

        val film = loadDetailPage(catalog, id("films/Night Tram (2015)/Night Tram (2015).mp4")).detail!!
        assertEquals(2015, film.year)
        assertEquals("Two strangers ride the last tram across a sleeping city.", film.overview)
        assertEquals(listOf("Drama", "Romance"), film.genres)
        // cleanRating gives the film's rating as PG-13.
        assertEquals("PG-13", cleanRating(film.officialRating))
        // formatRuntime shows 90 minutes of runtime as hours and minutes.
        assertEquals("1h 30m", formatRuntime(film.runtimeMs))
        assertEquals("7.4", formatRating(film.communityRating!!))
        assertEquals(
            listOf("Ada Lind" to "Mira", "Tomas Berg" to "The Driver", "Ines Hall" to "Director"),
            film.people.map { it.name to it.creditLine },
        )
        // People keep the server's order, and the director comes last with the DIRECTOR credit
        // kind.
        assertEquals(CreditKind.DIRECTOR, film.people.last().credit)
    }

    @Test
    fun watchedUnwatchedAndResumeRemovalReachTheServer() = runBlocking {
        val episode = id("shows/Harbour Lights (2019)/Season 1/Harbour Lights S01E02 - Low Tide.mp4")
        catalog.markWatched(episode)
        assertTrue(server.userData("alice", episode).played)
        assertTrue(WatchedMark.shows(catalog.itemDetail(episode)!!))
        catalog.markUnwatched(episode)
        assertFalse(server.userData("alice", episode).played)
        assertFalse(WatchedMark.shows(catalog.itemDetail(episode)!!))

        val film = id("films/Paper Moon Garden (1999)/Paper Moon Garden (1999).mkv")
        // 20 * 60_000 ms is a 20-minute resume point, which puts the film in resumeItems.
        catalog.setResumePosition(film, 20 * 60_000L)
        // Ids from resumeItems are compared with their dashes stripped so they match the form
        // itemId returns.
        assertTrue(catalog.resumeItems().any { it.id.replace("-", "") == film })
        catalog.clearResume(film)
        assertFalse(catalog.resumeItems().any { it.id.replace("-", "") == film })
        // Clearing the resume point sets the stored position back to zero ticks and does not mark
        // the film as played.
        assertEquals(0L, server.userData("alice", film).playbackPositionTicks)
        assertFalse(server.userData("alice", film).played)
    }

    @Test
    fun aStoppedServerShowsTheLoadCopyAndRetryLoadsAgain() = runBlocking {
        val film = id("films/Quiet Harbour (2021).mp4")
        server.stopServing()
        // serveAgain runs in finally so the server comes back even if the load throws, leaving the
        // other tests a working server.
        val failed = try { loadDetailPage(catalog, film) } finally { server.serveAgain() }
        assertNull(failed.detail)
        // The failure is reported in the page state as the FAILED copy with no detail, not thrown.
        assertEquals(DetailLoadCopy.FAILED, failed.error)
        val retried = loadDetailPage(catalog, film)
        assertEquals("Quiet Harbour", retried.detail!!.title)
        assertNull(retried.error)
        // An id the server does not have is a failed load too, not an empty page.
        assertEquals(DetailLoadCopy.FAILED, loadDetailPage(catalog, "0123456789abcdef0123456789abcdef").error)
    }

    /** An arrow key as the window hands it to Compose. */
    @OptIn(InternalComposeUiApi::class)
    private fun key(key: Key, type: KeyEventType = KeyEventType.KeyDown) = KeyEvent(key, type)

    @Test
    fun folderKeysStepInsideTheSixColumnGridAndLeaveItOnlyUpwards() {
        // 10 cells in rows of 6: 0..5 and 6..9.
        assertEquals(GridStep.To.Cell(9), GridStep.down(3, 6, 10))
        // Cell 7 is already on the last row, so Down stays put.
        assertEquals(GridStep.To.Stay, GridStep.down(7, 6, 10))
        // Up from the top row is the only move that leaves the grid.
        assertEquals(GridStep.To.Escape, GridStep.up(2, 6, 10))
        assertEquals(GridStep.To.Cell(2), GridStep.up(8, 6, 10))
        // Cell 6 starts its row and cell 5 ends the first row, so Left and Right stay inside their
        // rows instead of wrapping.
        assertEquals(GridStep.To.Stay, GridStep.left(6, 6, 10))
        assertEquals(GridStep.To.Stay, GridStep.right(5, 6, 10))
        // Cell 9 is the last cell, so Right has nowhere to go.
        assertEquals(GridStep.To.Stay, GridStep.right(9, 6, 10))
        // With zero columns there is no grid to step through, and Down stays.
        assertEquals(GridStep.To.Stay, GridStep.down(0, 0, 10))

        val cards = runBlocking { catalog.allChildren(id("shows/Harbour Lights (2019)/Season 1")) }
        // The focused cell and the generation are state the nav reads and writes; target is where
        // it asks the grid to move focus.
        val focused = mutableStateOf(0)
        val generation = mutableStateOf(0)
        val target = mutableStateOf<GridTarget?>(null)
        val keys = FolderKeyNav(cards, focused, generation, target)
        // The handler returns true when it consumes the key; Right from cell 0 targets cell 1.
        assertTrue(keys(key(Key.DirectionRight)))
        assertEquals(GridTarget(1, 1), target.value)
        // The same move again is a new target, so the grid focuses it again.
        assertTrue(keys(key(Key.DirectionRight)))
        assertEquals(GridTarget(1, 2), target.value)
        // Up from the top row is not consumed, which lets focus leave the grid upwards.
        assertFalse(keys(key(Key.DirectionUp)))
        // Only key-down events are handled; a key-up Right is passed on.
        assertFalse(keys(key(Key.DirectionRight, KeyEventType.KeyUp)))
        // Season 1 has three episodes, so cell 2 is the last card.
        focused.value = 2
        // Right on the last card is consumed but leaves the target as it was.
        assertTrue(keys(key(Key.DirectionRight)))
        assertEquals(GridTarget(1, 2), target.value)
    }

    /**
     * Builds a detail with a 7_200_000 ms (two-hour) runtime; only the fields the watched-mark
     * rules read can be varied.
     */
    private fun detail(
        itemType: String,
        played: Boolean = false,
        resumeMs: Long = 0,
        isFolder: Boolean = false,
        childCount: Int? = null,
        episode: Int? = null,
    ) = MediaDetail(
        id = "t", title = "T", year = null, overview = null, runtimeMs = 7_200_000, genres = emptyList(),
        officialRating = null, communityRating = null, posterUrl = null, backdropUrl = null, isFolder = isFolder,
        resumePositionMs = resumeMs, played = played, itemType = itemType, episodeNumber = episode, childCount = childCount,
    )

    @Test
    fun theWatchedMarkAndItsActionFollowTheTitle() {
        // A played film shows the mark, but not if it also holds a resume point.
        assertTrue(WatchedMark.shows(detail("Movie", played = true)))
        assertFalse(WatchedMark.shows(detail("Movie", played = true, resumeMs = 60_000)))
        // A played series folder with a child count of 0 shows no mark, while an unknown count
        // (null) still shows it.
        assertFalse(WatchedMark.shows(detail("Series", played = true, isFolder = true, childCount = 0)))
        assertTrue(WatchedMark.shows(detail("Series", played = true, isFolder = true, childCount = null)))
        // markAction switches between watched and read wording depending on whether isBook accepts
        // the item type.
        assertEquals("Mark unwatched", WatchedCopy.markAction(true, WatchedCopy.isBook("Movie")))
        assertEquals("Mark read", WatchedCopy.markAction(false, WatchedCopy.isBook("Book")))
    }

    @Test
    fun anAudiobooksPartsComeInOrderAndItsResumeNamesThePartAndPlace() = runBlocking {
        // The book is one title on the wall; its parts are its children, read as the player reads them.
        val book = catalog.allChildren(id("comics/The Lighthouse Keeper (2018)"), parentKind = "AudioBook")
        // partsOf gives the parts numbered 1 to 3 in order.
        assertEquals(listOf(1, 2, 3), Audiobooks.partsOf(book).map { it.number })
        val lamp = book[1].id
        // 2_000_000 ms is 2,000 seconds, which the label shows as 33:20.
        catalog.setResumePosition(lamp, 2_000_000)
        val part = loadDetailPage(catalog, lamp).detail!!
        assertEquals("Resume - part 2, 33:20", AudiobookCopy.resumeLabel(Audiobooks.resumeOf(part)!!))
        // The part is not played and isBook does not accept its type, so the action reads Mark
        // watched.
        assertEquals("Mark watched", WatchedCopy.markAction(part.played, WatchedCopy.isBook(part.itemType)))
        // Too early or too near the end is no resume: the page offers to start.
        assertNull(Audiobooks.resumeOf(part.copy(resumePositionMs = 10_000)))
        // A place 30 seconds before the part's end counts as finished, so there is no resume.
        assertNull(Audiobooks.resumeOf(part.copy(resumePositionMs = part.runtimeMs - 30_000)))
        // Without a part number, the label gives only the place.
        assertEquals("Resume - 33:20", AudiobookCopy.resumeLabel(Audiobooks.resumeOf(part.copy(episodeNumber = null))!!))

        // Across parts: the last part with a place wins, else the first one not finished.
        val parts = Audiobooks.partsOf(book)
        // Part 1 is played and part 2 holds 65_000 ms, so the resume is part 2 at 1:05.
        assertEquals("Resume - part 2, 1:05", AudiobookCopy.resumeLabel(Audiobooks.resumeAt(listOf(parts[0].copy(played = true), parts[1].copy(resumePositionMs = 65_000), parts[2]))!!))
        // With parts 1 and 2 played and no place saved anywhere, part 3 is resumed from its start
        // and the label has no time.
        assertEquals("Resume - part 3", AudiobookCopy.resumeLabel(Audiobooks.resumeAt(listOf(parts[0].copy(played = true), parts[1].copy(played = true), parts[2]))!!))
        // When every part is played there is nothing to resume.
        assertNull(Audiobooks.resumeAt(parts.map { it.copy(played = true) }))
    }
}
