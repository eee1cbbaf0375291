package com.calrolia.tv.library

import androidx.compose.foundation.layout.Box
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.requestFocus
import androidx.compose.ui.test.v2.runComposeUiTest
import com.calrolia.tv.CalroliaApp
import com.calrolia.tv.signedInSource
import com.calrolia.stubs.jellyfin.JellyfinStandIn
import com.calrolia.stubs.jellyfin.makeSampleMedia
import com.calrolia.tv.BrowseRoute
import com.calrolia.tv.browseAt
import com.calrolia.tv.homeFeedRows
import com.calrolia.tv.data.AppPrefs
import com.calrolia.tv.data.Transport
import com.calrolia.tv.reach.AppPrefsAwayLibrariesStore
import com.calrolia.tv.reach.AwayLibrariesNotice
import com.calrolia.tv.home.HomeMenu
import com.calrolia.tv.home.fanOutRails
import com.calrolia.tv.model.BrowseFilter
import com.calrolia.tv.model.BrowseSort
import com.calrolia.tv.model.Library
import com.calrolia.tv.model.RatingBucket
import com.calrolia.tv.moveByArrow
import com.calrolia.tv.openPrefs
import com.calrolia.tv.source.MediaCatalog
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.TestInstance
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Browsing a library: the program's catalog, wall store and browse rules against the stand-in serving fifteen films. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class BrowseWallTest {
    // Title, year, genres, official rating, community rating.
    private val extraFilms = listOf(
        listOf("Amber Fields", 2003, "Drama", "PG", 6.1), listOf("Blue Lantern", 2011, "Mystery", "PG-13", 7.4),
        listOf("Copper Sky", 2018, "Drama|Adventure", "R", 8.0), listOf("Dune Walkers", 2020, "Adventure", "PG-13", 5.5),
        listOf("Echo Valley", 1995, "Drama", "G", 6.8), listOf("Foxglove", 2008, "Mystery", "NR", 7.9),
        listOf("Glass Harbour", 2012, "Drama", "TV-14", 6.0), listOf("Hollow Pine", 2016, "Mystery", "R", 8.6),
        listOf("Iron Orchard", 2001, "Adventure", "PG", 4.2), listOf("Juniper Road", 2019, "Drama", "G", 7.0),
        listOf("Kite Season", 2005, "Adventure|Drama", "TV-MA", 6.6), listOf("Lemon Tree Lane", 2022, "Mystery", "PG", 5.0),
    )
    /**
     * The media folder is built when the instance is created, before start launches the server on
     * it.
     */
    private val media: File = Files.createTempDirectory("calrolia-media").toFile().also { dir ->
        makeSampleMedia(dir)
        // Each extra film reuses the sample clip's bytes under its own name, with a metadata file
        // beside it.
        val clip = File(dir, "films/Quiet Harbour (2021).mp4")
        extraFilms.forEachIndexed { i, (title, year, genres, mpaa, rating) ->
            clip.copyTo(File(dir, "films/$title ($year).mp4")).setLastModified(1_600_000_000_000L + i * 86_400_000L)
            // Multiple genres are written in the list with '|' and become one genre element each.
            val tags = (genres as String).split('|').joinToString("") { "<genre>$it</genre>" }
            File(dir, "films/$title ($year).nfo").writeText("<movie><title>$title</title>$tags<mpaa>$mpaa</mpaa><rating>$rating</rating></movie>")
        }
        // Enough folders of books that the last ones come after the comics wall's first page.
        for (n in 1..61) File(dir, "comics/Volume %02d/Notes %02d.epub".format(n, n)).apply { parentFile.mkdirs() }.writeText("PK")
    }
    private lateinit var server: JellyfinStandIn
    private lateinit var prefs: AppPrefs
    private lateinit var catalog: MediaCatalog
    private lateinit var films: Library

    @BeforeAll fun start() = runBlocking {
        server = JellyfinStandIn.start(media)
        // The media source as the program's start builds it.
        prefs = openPrefs(Files.createTempDirectory("calrolia-config").toFile())
        // Signing in the same way as the program's start, so the catalog is the one the app would
        // use.
        val bundle = signedInSource(prefs, server.baseUrl).bundle
        catalog = bundle.catalog
        // Fails unless exactly one library is named films.
        films = catalog.libraries().single { it.name == "films" }
    }

    @AfterAll fun stop() { server.close() }

    /**
     * A limit of 100 is more than the fifteen films, so one call returns the whole sorted or
     * filtered list.
     */
    private suspend fun titles(sort: BrowseSort = BrowseSort.NameAsc, filter: BrowseFilter = BrowseFilter.None) =
        catalog.items(films.id, limit = 100, sort = sort, filter = filter).items.map { it.title }

    @Test
    fun homeOpensTheWallWhichPagesThroughTheWholeLibrary() = runBlocking {
        val libraries = catalog.libraries()
        // Your Library opens the first library; a library row opens itself; Settings opens no wall.
        assertEquals(0, browseAt(Library(HomeMenu.YOUR_LIBRARY_ID, HomeMenu.YOUR_LIBRARY, HomeMenu.YOUR_LIBRARY_TYPE), libraries)!!.index)
        assertEquals(libraries.indexOf(films), browseAt(films, libraries)!!.index)
        assertNull(browseAt(Library(HomeMenu.SETTINGS_ID, HomeMenu.SETTINGS, "settings"), libraries))

        // Pages of 6 start at 0, 6 and 12; with 15 films the last page holds 3.
        val pages = (0 until 3).map { catalog.items(films.id, startIndex = it * 6, limit = 6) }
        assertTrue(pages.all { it.totalCount == 15 })
        assertEquals(listOf(6, 6, 3), pages.map { it.items.size })
        // The pages joined in order must equal the full name-sorted list, so pages neither overlap
        // nor skip.
        assertEquals(titles(), pages.flatMap { it.items }.map { it.title })

        // The wall's own store loads the library through the same catalog.
        val scope = CoroutineScope(Dispatchers.Default)
        try {
            val store = LibraryStore(catalog, scope)
            store.load(films.id)
            // Waits up to 10 seconds for the store to leave Loading.
            val ready = withTimeout(10_000) { store.state.first { it !is LibraryUiState.Loading } }
            assertEquals(15, (ready as LibraryUiState.Ready).items.size)
        } finally {
            scope.cancel()
        }
    }

    @Test
    fun sortsByNameDateAndRatingAndFiltersByGenreAndRatingBucket() = runBlocking {
        assertEquals("Amber Fields", titles().first())
        assertEquals(titles().reversed(), titles(BrowseSort.NameDesc))
        // Recently added: the sample's films (written now) first, then the added ones newest first.
        assertEquals(extraFilms.map { it[0] }.reversed(), titles(BrowseSort.Recent).drop(3))
        // Release sorts newest year first: 2022, 2021, 2020.
        assertEquals(listOf("Lemon Tree Lane", "Quiet Harbour", "Dune Walkers"), titles(BrowseSort.Release).take(3))
        // Rating sorts by community rating from the highest: 8.6, 8.0, 7.9.
        assertEquals(listOf("Hollow Pine", "Copper Sky", "Foxglove"), titles(BrowseSort.Rating).take(3))

        // Genres come back sorted by name; Romance comes from a sample film.
        assertEquals(listOf("Adventure", "Drama", "Mystery", "Romance"), catalog.libraryGenres(films.id))
        assertEquals(listOf("Blue Lantern", "Foxglove", "Hollow Pine", "Lemon Tree Lane"), titles(filter = BrowseFilter(genre = "Mystery")))
        // PG-13 takes TV-14 too; NR counts as "R and up"; of the sample films only Night Tram carries a rating.
        assertEquals(listOf("Blue Lantern", "Dune Walkers", "Glass Harbour", "Night Tram"), titles(filter = BrowseFilter(rating = RatingBucket.Pg13)))
        // R, NR and TV-MA all fall in RPlus.
        assertEquals(listOf("Copper Sky", "Foxglove", "Hollow Pine", "Kite Season"), titles(filter = BrowseFilter(rating = RatingBucket.RPlus)))
        // Unrated holds the sample films that carry no rating at all.
        assertEquals(listOf("Paper Moon Garden", "Quiet Harbour"), titles(filter = BrowseFilter(rating = RatingBucket.Unrated)))
        // Genre and rating filters combine, so only films matching both are left.
        assertEquals(listOf("Copper Sky", "Kite Season"), titles(filter = BrowseFilter(genre = "Adventure", rating = RatingBucket.RPlus)))
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun searchFindsTitlesFromTheFieldAndFromTheKeypad() = runComposeUiTest {
        runBlocking {
            // The search text is matched without its surrounding spaces and without regard to
            // case.
            assertEquals(listOf("Glass Harbour", "Quiet Harbour"), titles(filter = BrowseFilter.None.withSearch("  harbour ")))
            val none = catalog.items(films.id, filter = BrowseFilter.None.withSearch("zebra"))
            // A search with no match reports a total of zero and no items, not an error.
            assertEquals(0, none.totalCount)
            assertTrue(none.items.isEmpty())
        }
        // The on-screen keypad, as a remote types on it: the arrows walk from A to a key, Enter types it.
        System.setProperty("calrolia.onScreenKeyboard", "true")
        // finally clears the property so later UI tests get the ordinary search field.
        try {
            val at = browseAt(films, runBlocking { catalog.libraries() })!!
            setContent { BrowseRoute(catalog, at, onBack = {}, onOpenItem = {}) }
            shown("Amber Fields")
            // Enter on the SEARCH control opens the on-screen keypad.
            onNodeWithText("SEARCH").requestFocus().performKeyInput { pressKey(Key.Enter) }
            // Destructuring takes the four arrow keys in this order.
            val (up, down, left, right) = listOf(Key.DirectionUp, Key.DirectionDown, Key.DirectionLeft, Key.DirectionRight)
            // Q, then U below-left of it, then I two rows up.
            for (walk in listOf(listOf(down, down, right, right, right, right), listOf(down, left, left), listOf(up, up))) {
                (walk + Key.Enter).forEach { key -> onNode(isFocused()).performKeyInput { pressKey(key) } }
            }
            // The three keypad walks have typed QUI into the search.
            shown("QUI")
            // The unfiltered first title disappearing shows that the filtered results have
            // replaced the full wall.
            waitUntil(timeoutMillis = 15_000) { onAllNodesWithText("Amber Fields").fetchSemanticsNodes().isEmpty() }
            shown("Quiet Harbour")
            onNodeWithText("Glass Harbour").assertDoesNotExist()
        } finally {
            System.clearProperty("calrolia.onScreenKeyboard")
        }
    }

    @Test
    fun theLetterRailLandsOnTheFirstTitleOfEachLetter() = runBlocking {
        // The index maps each letter that starts a title to where that letter's titles begin in
        // the name-sorted list.
        val index = catalog.libraryLetterIndex(films.id)
        // Letters A to Q appear except M and O, which no title starts with.
        assertEquals(('A'..'Q').filter { it != 'M' && it != 'O' }, index.keys.toList())
        for ((letter, at) in index) {
            // Fetching one item at each stored start index must give a title beginning with that
            // letter.
            assertEquals(letter, catalog.items(films.id, startIndex = at, limit = 1).items.single().title.first())
        }
        // Searching narrows the rail to the letters left.
        assertEquals(setOf('G', 'Q'), catalog.libraryLetterIndex(films.id, filter = BrowseFilter.None.withSearch("harbour")).keys)
    }

    @Test
    fun resumeAndFavouriteRowsFollowWhatIsMarkedOnTheServer() = runBlocking {
        // Nothing has been resumed or starred yet, so no feed row appears even with favourites on.
        assertEquals(emptyList(), homeFeedRows(catalog, favoritesEnabled = true))
        val all = catalog.items(films.id, limit = 100).items
        val resumed = all.first { it.title == "Copper Sky" }
        val starred = all.first { it.title == "Echo Valley" }
        // 600000000 server ticks of 100 ns each is a 60-second resume point.
        mark(resumed.id, """{"PlaybackPositionTicks": 600000000}""")
        mark(starred.id, """{"IsFavorite": true}""")

        assertEquals(listOf("Copper Sky"), catalog.resumeItems().map { it.title })
        assertEquals(listOf("Echo Valley"), catalog.favorites().items.map { it.title })

        // Home's feed rows: Continue Watching now; Favorites only once switched on. Each opens its wall.
        assertEquals(listOf(ResumeFeed.ROW), homeFeedRows(catalog, prefs.favoritesRowEnabled()))
        prefs.saveFavoritesRowEnabled(true)
        val feeds = homeFeedRows(catalog, prefs.favoritesRowEnabled())
        assertEquals(listOf(ResumeFeed.ROW, FavoritesFeed.ROW), feeds)
        val libraries = catalog.libraries()
        // With feeds, browseAt's list is the libraries followed by the feed rows, and its index
        // points at the favourites row.
        val at = browseAt(FavoritesFeed.ROW, libraries, feeds)!!
        assertEquals(libraries + feeds, at.libraries)
        assertEquals(FavoritesFeed.ROW, at.libraries[at.index])

        // Home's rails, one per library, in library order; a library with nothing drops its rail.
        val rails = fanOutRails(catalog.libraries()) { lib ->
            catalog.items(lib.id, limit = 1).items.firstOrNull()?.let { lib.name to it.title }
        }
        assertEquals(catalog.libraries().map { it.name }, rails.map { it.first })
        assertEquals("films" to "Amber Fields", rails.single { it.first == "films" })
    }

    @Test
    fun awayFromHomeHomeNamesTheLibrariesLeftAtHomeUntilDismissed() = runBlocking {
        val atHome = catalog.libraries()
        val reachable = atHome.filter { it.name == "films" || it.name == "shows" }
        // transport is read through the lambda on each call, so changing the variable switches
        // what the notice sees.
        var transport = Transport.LAN
        val notice = AwayLibrariesNotice(AppPrefsAwayLibrariesStore(prefs), partitioned = true, transport = { transport })
        // At home on the LAN, the full list is recorded as the home set and nothing is announced.
        notice.record(atHome)
        assertNull(notice.peek())

        transport = Transport.REMOTE
        // Away, only films and shows are reachable, so the headline names the libraries left
        // behind.
        notice.record(reachable)
        assertEquals("comics, music, and photos are on your home network only.", notice.peek()!!.headline)
        // After dismissing, peek returns null.
        notice.dismiss()
        assertNull(notice.peek())
        // The dismissal is kept for this server: a fresh start away says nothing again.
        val later = AwayLibrariesNotice(AppPrefsAwayLibrariesStore(prefs), partitioned = true, transport = { Transport.REMOTE })
        later.record(reachable)
        assertNull(later.peek())
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun backFromATitleFindsTheWallAsItWasLeft() = runComposeUiTest {
        // Runs the whole app on the shared prefs, which the earlier sign-in filled.
        setContent { CalroliaApp(prefs) }
        // Home opens the films; the wall's sidebar switches to the shows, and the wall drills to Season 2.
        open("FILMS")
        shown("Amber Fields")
        open("SHOWS")
        open("Harbour Lights")
        open("Season 2")
        shown("The Long Pier")
        // Enter on the focused episode opens its title page, which shows the Mark watched action.
        onNodeWithText("The Long Pier").requestFocus().performKeyInput { pressKey(Key.Enter) }
        shown("Mark watched")
        // Escape on the title's page finds the wall in Season 2, on the poster that opened it.
        onNode(isFocused()).performKeyInput { pressKey(Key.Escape) }
        // After Escape, the wall is back in Season 2 with focus on the episode that was opened.
        shown("New Moorings")
        onNodeWithText("Season 2").assertExists()
        onNodeWithText("The Long Pier").assertIsFocused()
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun backFromAFolderPastTheWallsFirstPageFindsThatFolderFocused() = runComposeUiTest {
        // The window's own arrow handling, as the program's start gives it.
        setContent { val focus = LocalFocusManager.current; Box(Modifier.onKeyEvent { focus.moveByArrow(it) }) { CalroliaApp(prefs) } }
        open("COMICS")
        // Waits until Essays holds focus, which marks the comics wall as loaded and focused.
        waitUntil(timeoutMillis = 15_000) { onAllNodes(isFocused() and hasText("Essays")).fetchSemanticsNodes().isNotEmpty() }
        // Down row by row, then Right on the last row, to the last folder: the wall pages in as the focus nears its end.
        fun focused() = onAllNodes(isFocused()).fetchSemanticsNodes().firstNotNullOfOrNull { it.config.getOrNull(SemanticsProperties.Text) }?.joinToString()
        var at = focused()
        // Each Down press moves one row; from Volume 60, Right reaches Volume 61, and each step
        // waits for focus to change so more pages can load.
        while (at != "Volume 61") {
            onNode(isFocused()).performKeyInput { pressKey(if (at == "Volume 60") Key.DirectionRight else Key.DirectionDown) }
            waitUntil(timeoutMillis = 15_000) { focused() != at }
            at = focused()
        }
        // Enter opens the folder; its only book, Notes 61, shows once it has loaded.
        onNode(isFocused()).performKeyInput { pressKey(Key.Enter) }
        shown("Notes 61")
        // Escape must return to the wall with Volume 61 focused, even though it lies past the
        // wall's first page.
        onNode(isFocused()).performKeyInput { pressKey(Key.Escape) }
        shown("Volume 61")
        onNodeWithText("Volume 61").assertIsFocused()
    }

    /**
     * Waits up to 15 seconds for at least one node showing the text.
     */
    @OptIn(ExperimentalTestApi::class)
    private fun ComposeUiTest.shown(text: String) = waitUntil(timeoutMillis = 15_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Waits for the text, then clicks it; it fails if more than one node shows the same text.
     */
    @OptIn(ExperimentalTestApi::class)
    private fun ComposeUiTest.open(text: String) = shown(text).also { onNodeWithText(text).performClick() }

    /** Marks [itemId] for alice on the server, as another Jellyfin app would. */
    private fun mark(itemId: String, body: String) {
        val http = URI("${server.baseUrl}/UserItems/$itemId/UserData?userId=${server.userId("alice")}").toURL().openConnection() as HttpURLConnection
        http.requestMethod = "POST"
        http.doOutput = true
        http.setRequestProperty("Content-Type", "application/json")
        http.setRequestProperty("Authorization", "MediaBrowser Token=\"${server.issueToken("alice")}\"")
        http.outputStream.use { it.write(body.toByteArray()) }
        // Anything other than 200 fails the test, so a rejected mark cannot go unnoticed.
        assertEquals(200, http.responseCode)
    }
}
