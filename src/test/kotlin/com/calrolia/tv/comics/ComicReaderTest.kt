package com.calrolia.tv.comics

import com.calrolia.stubs.jellyfin.JellyfinStandIn
import com.calrolia.stubs.jellyfin.comicCbr
import com.calrolia.stubs.jellyfin.comicCbz
import com.calrolia.stubs.jellyfin.comicPageJpeg
import com.calrolia.stubs.jellyfin.makeSampleMedia
import com.calrolia.tv.comics.reader.ComicOpenOutcome
import com.calrolia.tv.comics.reader.ComicProgress
import com.calrolia.tv.comics.reader.ComicReaders
import com.calrolia.tv.data.TransportClassifier
import com.calrolia.tv.model.MediaCard
import com.calrolia.tv.model.MediaDetail
import com.calrolia.tv.openPrefs
import com.calrolia.tv.source.MediaCatalog
import com.calrolia.tv.source.jellyfin.JellyfinClientProvider
import com.calrolia.tv.source.jellyfin.LibraryScopeRepository
import com.calrolia.tv.source.jellyfin.SetupController
import com.calrolia.tv.source.jellyfin.calroliaJellyfin
import com.calrolia.tv.source.jellyfin.jellyfinMediaSource
import com.calrolia.tv.ui.placeholder.showServerPoster
import java.io.File
import java.nio.file.Files
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.TestInstance
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Reading comics from the books library: the program's reader and cover sources against the stand-in. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ComicReaderTest {
    /**
     * Created when the instance is built; with PER_CLASS there is one instance, so every test
     * shares this media folder and the one below.
     */
    private val media: File = Files.createTempDirectory("calrolia-media").toFile().also { makeSampleMedia(it) }
    private val work: File = Files.createTempDirectory("calrolia-comics").toFile()
    private lateinit var server: JellyfinStandIn
    private lateinit var provider: JellyfinClientProvider
    private lateinit var catalog: MediaCatalog
    private lateinit var books: List<MediaDetail>
    private lateinit var wall: List<MediaCard>

    @BeforeAll fun start() = runBlocking {
        server = JellyfinStandIn.start(media)
        val prefs = openPrefs(File(work, "config"))
        val jellyfin = calroliaJellyfin(prefs)
        // isEntitled always answers false here, so the provider runs as an account without that
        // entitlement.
        provider = JellyfinClientProvider(jellyfin, prefs, TransportClassifier(), isEntitled = { false })
        val setup = SetupController(jellyfin, prefs, LibraryScopeRepository(provider))
        val bundle = jellyfinMediaSource(provider, setup)
        // The server must be selected before signing in, since the password sign-in goes to the
        // chosen server.
        bundle.setupFlow.selectServer(server.baseUrl)
        bundle.setupFlow.signInWithPassword("alice", "alice-pass")
        catalog = bundle.catalog
        // single fails the setup unless exactly one library is named comics, ignoring case.
        val library = catalog.libraries().single { it.name.equals("comics", ignoreCase = true) }
        wall = catalog.allChildren(library.id)
        // mapNotNull drops any wall card whose detail does not load, so books can be shorter than
        // wall.
        books = wall.mapNotNull { catalog.itemDetail(it.id) }
        // Page bytes fetched by the reader are cached under work/pages; this install is what makes
        // ComicReaders.open in the tests below reach the server.
        ComicReaders.install(JellyfinComicReaderSource(provider, ComicPageCache(File(work, "pages"))))
    }

    /**
     * Both global sources are reset because theWallShows... installs a cover source that would
     * otherwise outlive this class.
     */
    @AfterAll fun stop() {
        ComicReaders.install(null)
        ComicCovers.install(null)
        server.close()
    }

    /**
     * Matches on a substring of the title and fails if no book, or more than one, contains it.
     */
    private fun book(name: String) = books.single { it.title.contains(name) }

    @Test
    fun eachKindOpensFromTheServerAndServesItsPagesInOrder() = runBlocking {
        // The three sample books cover the archive kinds the reader supports; each must report
        // three pages.
        for (name in listOf("Space Cat", "Moon Dog", "Night Owl")) {
            val ref = assertNotNull(book(name).comic, name)
            val ready = assertIs<ComicOpenOutcome.Ready>(ComicReaders.open(ref), name)
            val reading = ready.reading
            assertEquals(3, reading.pageCount, name)
            // nowReading marks the page as the one being shown; both calls must return a File on
            // disk.
            val first = assertIs<File>(reading.pageModel(0, nowReading = true))
            val last = assertIs<File>(reading.pageModel(2))
            assertNotNull(ImageIO.read(first), name)
            // The first and last pages are compared by bytes to show the reader does not hand out
            // the same page for every index.
            assertTrue(!first.readBytes().contentEquals(last.readBytes()), name)
            // An index one past the last page yields null rather than throwing.
            assertNull(reading.pageModel(3))
            reading.close()
            // The page count stays known for the ref after the reading is closed, so the wall can
            // show it without reopening the book.
            assertEquals(3, ComicReaders.knownPageCount(ref))
        }
    }

    @Test
    fun aDamagedBookIsRefusedWithAReasonNotAThrow() = runBlocking {
        // The sample's "A Short Book" is a PDF header over filler bytes.
        val refused = assertIs<ComicOpenOutcome.Refused>(ComicReaders.open(book("A Short Book").comic!!))
        // The refusal carries a readable reason instead of an exception escaping from open.
        assertContains(refused.reason, "could not be read")
        // A ref to an item the server does not have is refused too, with some non-blank reason.
        val missing = assertIs<ComicOpenOutcome.Refused>(ComicReaders.open(ComicRef("no-such-item", "x.cbz")))
        assertTrue(missing.reason.isNotBlank())
    }

    @Test
    fun thePageReachedIsSavedOnTheServerAndResumed() = runBlocking {
        val item = book("Moon Dog")
        // Page 1 of 3 is turned into a millisecond position and stored as the item's resume point
        // on the server.
        catalog.setResumePosition(item.id, ComicProgress.positionMsFor(1, 3))
        val again = assertNotNull(catalog.itemDetail(item.id))
        // Reading the detail back and mapping its position to a page must give page 1 again.
        assertEquals(1, ComicProgress.resumePageIndex(again.resumePositionMs, 3))
        // The last page counts as finished and reopens at the start.
        assertEquals(0L, ComicProgress.positionMsFor(2, 3))
        // A zero position, which is what the last page maps to, gives no resume page, so the book
        // starts over.
        assertNull(ComicProgress.resumePageIndex(0L, 3))
    }

    @Test
    fun theWallShowsEachBooksFirstPageAsItsCoverExtractedOnceAndCached() = runBlocking {
        val cache = ComicCoverCache(File(work, "covers"))
        ComicCovers.install(JellyfinComicCoverSource(provider, cache))
        for (name in listOf("Space Cat", "Moon Dog", "Night Owl")) {
            // The wall's card draws the comic's cover when the server has no poster for it (PosterCard):
            // only Space Cat has one beside it in the sample.
            val card = wall.single { it.title.contains(name) }
            // showServerPoster is true only for the card whose server poster exists, so only Space
            // Cat skips the comic cover.
            assertEquals(name == "Space Cat", showServerPoster(card), name)
            val ref = assertNotNull(card.comic, name)
            val cover = assertNotNull(ComicCovers.cover(ref), name)
            // The book is opened separately so the extracted cover can be compared with the real
            // first page.
            val reading = (ComicReaders.open(ref) as ComicOpenOutcome.Ready).reading
            val firstPage = ImageIO.read(reading.pageModel(0) as File)
            reading.close()
            val file = assertIs<File>(cover.model, name)
            val image = assertNotNull(ImageIO.read(file), name)
            // The cover keeps the first page's full size, width and height alike.
            assertEquals(firstPage.width to firstPage.height, image.width to image.height, name)
            // The cover file must be the entry stored in the cache under the ref's signature,
            // which is what lets later requests skip extraction.
            assertEquals(file, cache.cached(ref.signature), name)
        }
    }

    // ---- the rules the reader rests on ----

    private suspend fun open(name: String, bytes: ByteArray) = ComicArchives.open(ComicRef("id", name), ByteArrayRangeSource(bytes))

    @Test
    fun archivesOpenByKindAndRefuseWhatTheyCannotRead() = runBlocking {
        val page = comicPageJpeg(0x123456, 1, 40, 60)
        // The pages b/10.jpg and b/9.jpg are given out of order next to a non-image entry, and all
        // three hold the same bytes.
        val rar = assertIs<ComicOpen.Opened>(open("a.cbr", comicCbr(listOf("b/10.jpg" to page, "b/9.jpg" to page, "notes.txt" to page))))
        // Natural ordering puts 9 before 10 and notes.txt is not a page.
        assertEquals(listOf("b/9.jpg", "b/10.jpg"), rar.book.pageNames)
        assertTrue(rar.book.page(1)!!.contentEquals(page))
        rar.book.close()
        // An .epub name is rejected as not a comic before the bytes matter.
        assertIs<ComicOpen.NotAComic>(open("a.epub", page))
        // A CBZ with no image entries opens but has no pages, so it is reported as unreadable.
        assertIs<ComicOpen.Unreadable>(open("a.cbz", comicCbz(listOf("readme.txt" to page))))
        // The same archive cut down to its first 100 bytes is unreadable rather than crashing.
        assertIs<ComicOpen.Unreadable>(open("a.cbz", comicCbz(listOf("1.jpg" to page)).copyOf(100)))
        // These bytes are recognized as the CBR kind, but no reader handles them, so the outcome
        // is NoReader carrying that kind.
        val rar5 = byteArrayOf(0x52, 0x61, 0x72, 0x21, 0x1A, 0x07, 0x01, 0x00) + ByteArray(64)
        assertEquals(ComicKind.CBR, assertIs<ComicOpen.NoReader>(open("a.cbr", rar5)).kind)
    }

    @Test
    fun comicInfoGivesTheTitleAndEveryFieldIsOptional() = runBlocking {
        // Series holds an escaped entity, Number is set and Title is empty.
        val xml = "<ComicInfo><Series>Moon &amp; Dog</Series><Number>2</Number><Title/></ComicInfo>"
        val book = assertIs<ComicOpen.Opened>(open("a.cbz", comicCbz(listOf("1.jpg" to comicPageJpeg(0, 1), "ComicInfo.xml" to xml.toByteArray())))).book
        val info = assertNotNull(ComicInfoXml.parse(book.comicInfo()))
        // The entity is decoded and the empty Title element comes back as null, not as an empty
        // string.
        assertEquals(Triple(null, "Moon & Dog", "2"), Triple(info.title, info.series, info.number))
        // A ComicInfo holding none of title, series or number parses to null, as does text that is
        // not XML.
        assertNull(ComicInfoXml.parse("<ComicInfo><Summary>x</Summary></ComicInfo>".toByteArray()))
        assertNull(ComicInfoXml.parse("not xml".toByteArray()))
    }

    @Test
    fun pagesAreNaturallyOrderedAndOnlyImagesCount() {
        // Mixes a macOS resource folder, a dot-file, the metadata file, a directory entry and an
        // upper-case extension.
        val names = listOf("p10.jpg", "p2.png", "__MACOSX/p1.jpg", ".hidden.jpg", "ComicInfo.xml", "p1.JPG", "dir/")
        // Only the three images survive, in natural numeric order, with the upper-case JPG
        // accepted.
        assertEquals(listOf("p1.JPG", "p2.png", "p10.jpg"), PageOrder.pages(names))
        // The cover is the first page in that order.
        assertEquals("p1.JPG", PageOrder.cover(names))
    }

    @Test
    fun aDoubleSpreadWithBlankSidesIsCroppedAndAPortraitPageIsNot() {
        // An 800 by 400 landscape image, white except for a band of stripes in the middle.
        val spread = java.awt.image.BufferedImage(800, 400, java.awt.image.BufferedImage.TYPE_INT_RGB)
        val g = spread.createGraphics()
        g.color = java.awt.Color.WHITE
        g.fillRect(0, 0, 800, 400)
        // Stripes 8 pixels wide alternate black and red from x 300 up to 500, so the content fills
        // 300/800 = 0.375 to 500/800 = 0.625 of the width.
        for (x in 300 until 500 step 8) { g.color = if (x % 16 == 0) java.awt.Color.BLACK else java.awt.Color.RED; g.fillRect(x, 0, 8, 400) }
        g.dispose()
        val jpeg = java.io.ByteArrayOutputStream().also { ImageIO.write(spread, "jpg", it) }.toByteArray()
        val crop = assertNotNull(SpreadDetector.detect(jpeg))
        // The crop must lie inside the blank margins, starting after 0.3 and ending before 0.7;
        // the crop's toString is the failure message.
        assertTrue(crop.startFraction > 0.3f && crop.endFraction < 0.7f, crop.toString())
        // A generated portrait page is not treated as a spread, so nothing is cropped.
        assertNull(SpreadDetector.detect(comicPageJpeg(0x123456, 3)))
    }

    @Test
    fun aPngFirstPageIsTheCoverWholeEvenWhenItHoldsJpegMarkers() = runBlocking {
        val page = ImageIO.read(comicPageJpeg(0x123456, 1, 40, 60).inputStream())
        // Extra bytes are appended after the PNG data, so the file carries content beyond its
        // image.
        val png = java.io.ByteArrayOutputStream().also { ImageIO.write(page, "png", it) }.toByteArray() +
            byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0, 0xFF.toByte(), 0xD9.toByte())
        val cover = ComicCoverExtractor().extract(ComicRef("id", "a.cbz"), ByteArrayRangeSource(comicCbz(listOf("1.png" to png))))
        // The extractor returns the PNG file's bytes whole, trailing bytes included, instead of
        // cutting them out, and the second field is null.
        assertEquals(CoverResult.Extracted(png, null), cover)
    }

    @Test
    fun thePageCapFollowsTheHeapWithinItsBounds() {
        // A 16 MiB heap gets the 8 MiB floor.
        assertEquals(8 shl 20, ComicArchives.heapAwarePageCap(16L shl 20))
        // A 256 MiB heap lands between the bounds at 32 MiB.
        assertEquals(32 shl 20, ComicArchives.heapAwarePageCap(256L shl 20))
        // An 8 GiB heap is held to the 64 MiB ceiling.
        assertEquals(64 shl 20, ComicArchives.heapAwarePageCap(8L shl 30))
    }
}
