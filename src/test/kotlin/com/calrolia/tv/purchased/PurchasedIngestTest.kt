/*
 * Checks the two export readers and the catalog writer that joins them. Sample texts stand for a
 * Takeout Library.json and a digital orders CSV. exportFolder lays them out where
 * PurchasedExportSource.scan looks, scan hands their text to GoogleTakeoutIngest and
 * AmazonOrdersIngest, and PurchasedImport.catalogJson turns the merged candidates plus the user's
 * choices into catalog JSON. The smaller tests pin down episode merging, ASIN merging with deny
 * rules, and CSV quoting on their own.
 */
package com.calrolia.tv.purchased

import com.calrolia.tv.purchased.ingest.AmazonOrdersIngest
import com.calrolia.tv.purchased.ingest.Csv
import com.calrolia.tv.purchased.ingest.GoogleTakeoutIngest
import com.calrolia.tv.purchased.ingest.PurchasedExportSource
import com.calrolia.tv.purchased.ingest.PurchasedImport
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

class PurchasedIngestTest {
    /** A few Library.json records as the Takeout reader expects them: two episodes of one show, a film, an app. */
    private val library = """[
        {"libraryDoc":{"doc":{"documentType":"Tv Episode","title":"Night Shift - Pilot"},"acquisitionTime":"2021-11-02T10:00:00Z"}},
        {"libraryDoc":{"doc":{"documentType":"Tv Episode","title":"Night Shift - Second"},"acquisitionTime":"2021-03-04T10:00:00Z"}},
        {"libraryDoc":{"doc":{"documentType":"Movie","title":"The Long Road"},"acquisitionTime":"2020-01-15T08:00:00Z"}},
        {"libraryDoc":{"doc":{"documentType":"Android Apps","title":"Some App"}}},
        {"libraryDoc":{"doc":{"title":"No Type"}}}
    ]"""

    /** A Digital Content Orders export: columns found by name, one film ordered twice, a gift card, a show. */
    private val orders = "\uFEFFASIN,Order ID,Marketplace,Product Name,Quantity,Order Date\n" +
        "B0ABCDEF12,111-1,US,\"Harbour Lights, The Movie\",1,2022-05-01T12:00:00Z\n" +
        "b0abcdef12,111-9,US,\"Harbour Lights, The Movie\",1,2022-06-01T12:00:00Z\n" +
        "B0GIFTCARD,111-2,US,Amazon Gift Card,1,2022-05-02T12:00:00Z\n" +
        "B0SHOW0001,111-3,US,\"Coast Guard: Season 2\",1,2022-07-03T12:00:00Z\n"

    /**
     * Builds a fresh temp folder with Library.json under Takeout/PLAY_STORE_DIR and the orders CSV
     * at the top under AMAZON_FILE, the two places scan reads from.
     */
    private fun exportFolder(): File = Files.createTempDirectory("calrolia-export").toFile().also { dir ->
        File(dir, "Takeout/${PurchasedExportSource.PLAY_STORE_DIR}").apply { mkdirs() }.resolve("Library.json").writeText(library)
        File(dir, PurchasedExportSource.AMAZON_FILE).writeText(orders)
    }

    @Test
    fun aTakeoutAndAnAmazonExportBecomeOneCatalogOfTitlesThatOpenTheirStore() {
        val scan = PurchasedExportSource.scan(exportFolder())
        val google = assertNotNull(scan.google)
        val amazon = assertNotNull(scan.amazon)
        val takeout = GoogleTakeoutIngest.parse(google.text, google.fileName)
        val bought = AmazonOrdersIngest.parse(amazon.text)
        // The plan concatenates both candidate lists and stamps each source id with the harvest
        // text scan found for it.
        val plan = PurchasedImport.Plan(
            takeout.candidates + bought.candidates,
            listOf(PurchasedImport.SourceStamp("youtube", google.harvestedOn), PurchasedImport.SourceStamp("amazon", amazon.harvestedOn)),
        )
        val harbour = bought.candidates.first { it.title.startsWith("Harbour") }
        // Choices.include names the film by its key, which for the orders reader is the ASIN.
        val catalog = PurchasedImport.catalogJson(plan, PurchasedImport.Choices(include = setOf(harbour.key)), generatedAt = "2026-12-16")

        assertTrue("\"title\": \"Night Shift\"" in catalog, catalog)
        assertTrue("\"watchUrl\": \"https://www.youtube.com/results?search_query=The%20Long%20Road\"" in catalog, catalog)
        assertTrue("\"watchUrl\": \"https://app.primevideo.com/detail?gti=B0ABCDEF12\"" in catalog, catalog)
        // The gift card is ruled out, and the show nobody ruled on waits.
        assertTrue("Gift" !in catalog && "Coast Guard" !in catalog, catalog)
    }

    @Test
    fun takeoutMergesEpisodesIntoTheirShowAndSkipsWhatIsNotAFilmOrShow() {
        val result = GoogleTakeoutIngest.parse(library)
        // Episode titles sharing the part before " - " collapse into one show named Night Shift.
        // The app record yields no candidate, and only the untyped record is reported in skipped.
        assertEquals(listOf("show" to "Night Shift", "movie" to "The Long Road"), result.candidates.map { it.kind to it.title })
        val show = result.candidates.first()
        assertEquals(2, show.rows)
        // A merged show keeps the earliest acquisition day among its episodes, here the second
        // record's rather than the first's.
        assertEquals("2021-03-04", show.acquiredOn)
        assertEquals(listOf("Library.json: 1 record carries no document type and was left out"), result.skipped)
        // A top-level object instead of an array is reported as one skipped note rather than
        // thrown.
        assertEquals(1, GoogleTakeoutIngest.parse("{}").skipped.size)
    }

    @Test
    fun amazonRowsMergeByAsinAndDenyRulesExcludeWhatIsNoTitle() {
        val result = AmazonOrdersIngest.parse(orders)
        // The lowercase repeat of the first ASIN merges into it, so three keys remain in
        // first-seen order.
        assertEquals(listOf("B0ABCDEF12", "B0GIFTCARD", "B0SHOW0001"), result.candidates.map { it.key })
        val (film, card, show) = result.candidates
        assertEquals(2, film.rows)
        assertEquals("2022-05-01", film.acquiredOn)
        assertEquals(PurchasedImport.Verdict.EXCLUDED to "gift-card-or-game-code", card.verdict to card.rule)
        assertEquals(PurchasedImport.Verdict.NEEDS_RULING to "show", show.verdict to show.kind)
        // A CSV lacking the ASIN and Order Date headers is refused with one note naming both; a
        // Product Name column alone does not qualify.
        assertEquals(listOf("this is not a Digital Content Orders export: no ASIN, Order Date column"),
            AmazonOrdersIngest.parse("Title,Product Name\nx,y\n").skipped)
    }

    @Test
    fun csvKeepsQuotedCommasQuotesAndLineBreaksInOneField() {
        val rows = mutableListOf<List<String>>()
        // The input mixes a doubled quote inside a quoted field, a quoted line break, CRLF and LF
        // row ends, and an empty middle field.
        Csv.forEachRow("a,\"b, \"\"c\"\"\",\"line\nbreak\"\r\nd,,e\n") { fields, _ -> rows += fields }
        assertEquals(listOf(listOf("a", "b, \"c\"", "line\nbreak"), listOf("d", "", "e")), rows)
    }
}
