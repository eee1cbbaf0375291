package com.calrolia.tv.purchased

import com.calrolia.stubs.jellyfin.JellyfinStandIn
import com.calrolia.stubs.jellyfin.makeSampleMedia
import com.calrolia.tv.purchased.delivery.OkHttpPurchaseList
import com.calrolia.tv.purchased.delivery.PurchaseListDelivery
import com.calrolia.tv.purchased.delivery.PurchaseListDelivery.Outcome
import com.calrolia.tv.purchased.delivery.fetchPurchaseList
import com.calrolia.tv.purchased.delivery.purchaseListCandidates
import com.calrolia.tv.purchased.ingest.GoogleTakeoutIngest
import com.calrolia.tv.purchased.ingest.PurchasedImport
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals

/** The list from the computer on the LAN, fetched at a typed or remembered address into this device's list. */
class PurchaseListFetchTest {
    private val home = { url: String -> "127.0.0.1" in url || "192.168." in url }

    @Test
    fun theListIsFetchedAtTheTypedAddressAndRememberedAndAWrongAddressSaysSo() = runBlocking {
        val media = Files.createTempDirectory("calrolia-media").toFile().also { makeSampleMedia(it) }
        val server = JellyfinStandIn.start(media)
        try {
            val ledger = PurchasedLedger(Files.createTempDirectory("calrolia-purchases").toFile())
            // Each call builds candidates from the typed text alone with no server address, stores
            // the list through the ledger and saves the address that answered. The nested
            // runBlocking lets this plain lambda call the suspending fetch.
            val fetch = { typed: String? -> runBlocking {
                fetchPurchaseList(OkHttpPurchaseList(), purchaseListCandidates(typed, null, home), ledger::store, ledger::savePurchaseListAddress)
            } }
            val typed = server.baseUrl.removePrefix("http://")

            val wrong = ServerSocket(0).use { "127.0.0.1:${it.localPort}" }
            assertEquals(Outcome.NoComputer, fetch(wrong))
            assertEquals(PurchaseListDelivery.NOT_FOUND, PurchaseListDelivery.hint(fetch(wrong), busy = false))
            assertEquals(Outcome.NoList, fetch(typed))

            // Valid JSON whose items field is not a list is reported as Unreadable, not NoList.
            File(media, "purchases.json").writeText("{\"items\": \"none\"}")
            assertEquals(Outcome.Unreadable, fetch(typed))

            val takeout = GoogleTakeoutIngest.parse("""[{"libraryDoc":{"doc":{"documentType":"Movie","title":"The Long Road"}}}]""")
            File(media, "purchases.json").writeText(PurchasedImport.catalogJson(PurchasedImport.Plan(takeout.candidates, emptyList()), generatedAt = "2026-12-16"))
            assertEquals(Outcome.Got(1), fetch(typed))
            assertEquals(listOf("The Long Road"), ledger.entries().map { it.title })
            // The address that gave the list is asked first next time.
            assertEquals(server.baseUrl, ledger.purchaseListAddress())
            assertEquals(Outcome.Got(1), fetch(ledger.purchaseListAddress()))
        } finally {
            server.close()
        }
    }

    @Test
    fun anAddressWithoutAPortIsAskedOnTheComputersPortAndOnlyHomeHostsAreAsked() {
        assertEquals(listOf("http://192.168.1.20:8096"), purchaseListCandidates("192.168.1.20:8096/", null, home))
        // A typed host without a port is asked on 48090, and the server's own host follows on that
        // same port, so the server's 8096 is not used.
        assertEquals(listOf("http://192.168.1.20:48090", "http://127.0.0.1:48090"), purchaseListCandidates(" 192.168.1.20 ", "http://127.0.0.1:8096", home))
        assertEquals(emptyList(), purchaseListCandidates("media.example.com:8096", "https://media.example.com", home))
        // With no candidates at all the outcome is NoAddress, and the store function is never
        // needed.
        assertEquals(Outcome.NoAddress, runBlocking { fetchPurchaseList(OkHttpPurchaseList(), emptyList(), { 0 }) })
    }
}
