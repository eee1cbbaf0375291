package com.calrolia.tv.comics

import com.calrolia.stubs.jellyfin.JellyfinStandIn
import com.calrolia.stubs.jellyfin.makeSampleMedia
import com.calrolia.tv.comics.reader.ComicOpenOutcome
import com.calrolia.tv.comics.reader.ComicReaders
import com.calrolia.tv.installComics
import com.calrolia.tv.openPrefs
import com.calrolia.tv.signedInSource
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertIs
import kotlin.test.assertNotNull

/** The start installs the comic reader on a Jellyfin server, whose catalog it hands out wrapped. */
class ComicInstallTest {
    @Test
    fun theProgramsJellyfinSourceOpensAComicFromTheDetailPage() = runBlocking<Unit> {
        val media = Files.createTempDirectory("calrolia-media").toFile().also { makeSampleMedia(it) }
        val work = Files.createTempDirectory("calrolia-comics").toFile()
        JellyfinStandIn.start(media).use { server ->
            val source = signedInSource(openPrefs(File(work, "config")), server.baseUrl)
            try {
                installComics(source, File(work, "comics"))
                // itemId resolves a path in the sample media to the server's id; the detail's
                // comic reference is null for items that are not comics, so assertNotNull also
                // checks that the detail page recognized the book.
                val comic = assertNotNull(source.bundle.catalog.itemDetail(server.itemId("comics/Space Cat 01.cbz")!!)?.comic)
                assertIs<ComicOpenOutcome.Ready>(ComicReaders.open(comic))
            } finally {
                // ComicReaders and ComicCovers hold installed sources globally, so they are
                // cleared in finally to keep later tests from inheriting them.
                ComicReaders.install(null)
                ComicCovers.install(null)
            }
        }
    }
}
