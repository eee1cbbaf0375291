package com.calrolia.tv.purchased

import com.calrolia.stubs.jellyfin.JellyfinStandIn
import com.calrolia.stubs.jellyfin.makeSampleMedia
import com.calrolia.tv.purchased.delivery.OkHttpPurchaseList
import com.calrolia.tv.purchased.delivery.PurchaseListDelivery
import com.calrolia.tv.purchased.delivery.PurchaseListDelivery.Fetched
import com.calrolia.tv.purchased.ingest.GoogleTakeoutIngest
import com.calrolia.tv.purchased.ingest.PurchasedImport
import java.io.File
import java.io.RandomAccessFile
import java.net.ServerSocket
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertIs

class PurchaseListDeliveryTest {
    @Test
    fun theListBroughtInOnTheComputerIsFetchedAndAWrongAddressOrNoListSaySo() = runBlocking {
        val media = Files.createTempDirectory("calrolia-media").toFile().also { makeSampleMedia(it) }
        val server = JellyfinStandIn.start(media)
        try {
            val fetcher = OkHttpPurchaseList()
            assertEquals(Fetched.NoList, fetcher.fetch(server.baseUrl))

            val takeout = GoogleTakeoutIngest.parse("""[{"libraryDoc":{"doc":{"documentType":"Movie","title":"The Long Road"}}}]""")
            val catalog = PurchasedImport.catalogJson(PurchasedImport.Plan(takeout.candidates, emptyList()), generatedAt = "2026-12-16")
            File(media, "purchases.json").writeText(catalog)
            assertContentEquals(catalog.toByteArray(), assertIs<Fetched.Body>(fetcher.fetch(server.baseUrl)).bytes)

            // Binding port 0 and closing the socket at once yields a free local port, so the fetch
            // below finds no server answering there.
            val wrong = ServerSocket(0).use { "http://127.0.0.1:${it.localPort}" }
            assertEquals(Fetched.NotMine, fetcher.fetch(wrong))
            // For an unreachable computer the hint is the NOT_FOUND text when busy is false.
            assertEquals(PurchaseListDelivery.NOT_FOUND, PurchaseListDelivery.hint(PurchaseListDelivery.Outcome.NoComputer, busy = false))

            // One byte over the cap is refused.
            RandomAccessFile(File(media, "purchases.json"), "rw").use { it.setLength(PurchaseListDelivery.MAX_BYTES + 1) }
            assertEquals(Fetched.TooLarge, fetcher.fetch(server.baseUrl))
        } finally {
            server.close()
        }
    }
}
