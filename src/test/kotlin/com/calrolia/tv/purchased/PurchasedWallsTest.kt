package com.calrolia.tv.purchased

import com.calrolia.stubs.jellyfin.JellyfinStandIn
import com.calrolia.stubs.jellyfin.makeSampleMedia
import com.calrolia.tv.loadDetailPage
import com.calrolia.tv.model.PlayableMedia
import com.calrolia.tv.openMediaSource
import com.calrolia.tv.openPrefs
import com.calrolia.tv.purchased.ingest.AmazonOrdersIngest
import com.calrolia.tv.purchased.ingest.PurchasedExportSource
import com.calrolia.tv.purchased.ingest.PurchasedImport
import com.calrolia.tv.purchased.ingest.planOf
import com.calrolia.tv.withPurchasedWalls
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs

/** The purchased walls: an export brought in through the program's catalog, shown beside the server's libraries as the opt-in says. */
class PurchasedWallsTest {
    private val library = """[
        {"libraryDoc":{"doc":{"documentType":"Tv Episode","title":"Night Shift - Pilot"},"acquisitionTime":"2021-11-02T10:00:00Z"}},
        {"libraryDoc":{"doc":{"documentType":"Movie","title":"The Long Road"},"acquisitionTime":"2020-01-15T08:00:00Z"}}
    ]"""
    private val orders = "ASIN,Order ID,Marketplace,Product Name,Quantity,Order Date\n" +
        "B0ABCDEF12,111-1,US,\"Harbour Lights, The Movie\",1,2022-05-01T12:00:00Z\n" +
        "B0GIFTCARD,111-2,US,Amazon Gift Card,1,2022-05-02T12:00:00Z\n"

    @Test
    fun anImportedExportShowsItsSwitchedOnWallsAndEachTitleOpensItsStore() = runBlocking {
        val media = Files.createTempDirectory("calrolia-media").toFile().also { makeSampleMedia(it) }
        val server = JellyfinStandIn.start(media)
        try {
            // The server must be selected and signed in to before the wrapped catalog can list the
            // server's libraries; that list is the baseline the walls are compared against.
            val bundle = openMediaSource(openPrefs(Files.createTempDirectory("calrolia-config").toFile())).bundle
            bundle.setupFlow.selectServer(server.baseUrl)
            bundle.setupFlow.signInWithPassword("alice", "alice-pass")
            val ledger = PurchasedLedger(Files.createTempDirectory("calrolia-purchases").toFile())
            // The wrapped catalog must be a PurchasedCatalog for the import calls below to be
            // reachable.
            val catalog = assertIs<PurchasedCatalog>(withPurchasedWalls(bundle, ledger).catalog)
            val serverLibraries = catalog.libraries()

            val export = Files.createTempDirectory("calrolia-export").toFile()
            File(export, "Takeout/${PurchasedExportSource.PLAY_STORE_DIR}").apply { mkdirs() }.resolve("Library.json").writeText(library)
            File(export, PurchasedExportSource.AMAZON_FILE).writeText(orders)
            // planOf turns the scanned folder into the plan that catalogJson needs.
            val plan = planOf(PurchasedExportSource.scan(export))
            // The film Amazon cannot rule on is ruled in; the gift card stays out.
            val json = PurchasedImport.catalogJson(plan, PurchasedImport.Choices(include = setOf("B0ABCDEF12")), generatedAt = "2026-12-16")

            // With apply = false the import only reports Planned, and the libraries stay exactly
            // as before.
            assertIs<PurchasedImportOutcome.Planned>(catalog.importPurchasedCatalog(apply = false, catalogJson = json))
            assertEquals(serverLibraries, catalog.libraries())
            // Three titles come in: the show and the film from the Takeout records plus the
            // ruled-in film, with the gift card left out.
            assertEquals("Brought in 3 titles", assertIs<PurchasedImportOutcome.Applied>(catalog.importPurchasedCatalog(apply = true, catalogJson = json)).summary)
            // A CSV handed in where catalog JSON is expected is Refused.
            assertIs<PurchasedImportOutcome.Refused>(catalog.importPurchasedCatalog(apply = true, catalogJson = "Title,Price\n"))

            // Nothing shows until a wall is switched on; a wall switched on shows after the server's libraries.
            assertEquals(serverLibraries, catalog.libraries())
            ledger.setWall(PurchasedWalls.YOUTUBE_MOVIES.id, true)
            ledger.setWall(PurchasedWalls.AMAZON_MOVIES.id, true)
            // The two switched-on walls come after every server library, in the order shown.
            assertEquals(serverLibraries.map { it.name } + listOf("YouTube Movies", "Amazon Movies"), catalog.libraries().map { it.name })

            val film = catalog.items(PurchasedWalls.AMAZON_MOVIES.id).items.single()
            val page = loadDetailPage(catalog, film.id)
            // The detail's purchased part carries the store link, the detail is not playable, and
            // watchActionLabel turns the item's source into the store button's text.
            val detail = page.detail!!
            assertEquals("Harbour Lights, The Movie" to "https://app.primevideo.com/detail?gti=B0ABCDEF12", detail.title to detail.purchased?.watchUrl)
            assertEquals("Watch on Amazon", PurchasedWalls.watchActionLabel(detail.purchased!!.source))
            assertFalse(PlayableMedia.isPlayable(detail))

            // A list of one store replaces that store's titles only.
            val later = AmazonOrdersIngest.parse("ASIN,Product Name,Order Date\nB0NEWFILM1,Paper Moons,2026-05-01T12:00:00Z\n")
            // This catalog lists only the amazon source, so the import swaps the Amazon wall's
            // titles and leaves the YouTube wall's film in place.
            catalog.importPurchasedCatalog(apply = true, catalogJson = PurchasedImport.catalogJson(
                PurchasedImport.Plan(later.candidates, listOf(PurchasedImport.SourceStamp("amazon", "1 May 2026"))),
                PurchasedImport.Choices(include = setOf("B0NEWFILM1")), generatedAt = "2026-12-16"))
            assertEquals(listOf("Paper Moons"), catalog.items(PurchasedWalls.AMAZON_MOVIES.id).items.map { it.title })
            assertEquals(listOf("The Long Road"), catalog.items(PurchasedWalls.YOUTUBE_MOVIES.id).items.map { it.title })
        } finally {
            server.close()
        }
    }

    @Test
    fun theListKeptHereTakesOnlyWallTitlesWithSafeLinksAndItsSwitchesOutliveTheRun() {
        val dir = Files.createTempDirectory("calrolia-purchases").toFile()
        val ledger = PurchasedLedger(dir)
        // Only two of the six items are kept. The repeated localId is dropped, the http link is
        // kept but without its watchUrl, and the capitalised Movie kind still counts. The episode,
        // the unknown play source and the empty-titled show have no wall.
        val json = """{"sources": [{"id": "YouTube", "harvestedOn": "2 May 2026"}], "items": [
            {"source": "youtube", "kind": "Movie", "title": "Kept", "localId": "kept-1", "watchUrl": "https://www.youtube.com/results?search_query=Kept"},
            {"source": "youtube", "kind": "movie", "title": "Kept again", "localId": "kept-1", "watchUrl": "https://example.com"},
            {"source": "youtube", "kind": "movie", "title": "Plain link", "localId": "plain-2", "watchUrl": "http://www.youtube.com/x"},
            {"source": "youtube", "kind": "episode", "title": "No wall", "localId": "ep-3"},
            {"source": "play", "kind": "movie", "title": "No store", "localId": "p-4"},
            {"source": "amazon", "kind": "show", "title": "", "asin": "B0EMPTY001"}
        ]}"""
        assertEquals(2, ledger.store(json))
        assertEquals(listOf("Kept" to "https://www.youtube.com/results?search_query=Kept", "Plain link" to null), ledger.entries().map { it.title to it.watchUrl })
        // The source id is stored lowercased and keyed to its harvest text.
        assertEquals(mapOf("youtube" to "2 May 2026"), ledger.snapshot().dates)
        // A text that is no list leaves the kept one as it was.
        assertFailsWith<Exception> { ledger.store("[]") }
        assertEquals(2, ledger.entries().size)

        ledger.setWall(PurchasedWalls.YOUTUBE_MOVIES.id, true)
        // An id that names no wall is rejected with IllegalArgumentException.
        assertFailsWith<IllegalArgumentException> { ledger.setWall("films", true) }
        val again = PurchasedLedger(dir)
        // A new ledger on the same folder reads the switch back: four walls, only the first on,
        // and menuEntries offers just that wall.
        assertEquals(listOf(true, false, false, false), again.optIns().map { it.on })
        assertEquals(listOf(PurchasedWalls.YOUTUBE_MOVIES), PurchasedWalls.menuEntries(again.enabledWalls(), again.snapshot()))
    }
}
