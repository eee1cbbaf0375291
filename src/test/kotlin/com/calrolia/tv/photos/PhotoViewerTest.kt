package com.calrolia.tv.photos

import com.calrolia.tv.signedInSource
import androidx.compose.ui.input.key.Key
import com.calrolia.stubs.jellyfin.JellyfinStandIn
import com.calrolia.stubs.jellyfin.makeSampleMedia
import com.calrolia.tv.PhotoOpen
import com.calrolia.tv.openPrefs
import com.calrolia.tv.library.SortLadder
import com.calrolia.tv.library.activatePhotosRow
import com.calrolia.tv.model.MediaCard
import com.calrolia.tv.photoOpen
import com.calrolia.tv.photoReel
import com.calrolia.tv.source.MediaCatalog
import java.io.File
import java.net.URI
import java.nio.file.Files
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.TestInstance
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

/** The photo viewer's reel from the photos library, and the viewer's and slideshow's rules. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class PhotoViewerTest {
    /**
     * Adds to the sample media an empty folder and a nested "Day two" folder holding a copy of
     * beach.png as sunset.png, so a reel that takes in subfolders has one more photo than the
     * wall's own photos.
     */
    private val media: File = Files.createTempDirectory("calrolia-media").toFile().also {
        makeSampleMedia(it)
        File(it, "photos/Empty").mkdirs()
        File(it, "photos/Holiday 2023/Day two").mkdirs()
        File(it, "photos/Holiday 2023/beach.png").copyTo(File(it, "photos/Holiday 2023/Day two/sunset.png"))
    }
    private lateinit var server: JellyfinStandIn
    private lateinit var catalog: MediaCatalog
    private lateinit var photosId: String

    @BeforeAll fun start() = runBlocking {
        server = JellyfinStandIn.start(media)
        val prefs = openPrefs(Files.createTempDirectory("calrolia-config").toFile())
        // The media source as the program's start builds it.
        val bundle = signedInSource(prefs, server.baseUrl).bundle
        catalog = bundle.catalog
        // single() fails the setup unless exactly one library is named photos, in any letter case.
        photosId = catalog.libraries().single { it.name.equals("photos", ignoreCase = true) }.id
    }

    @AfterAll fun stop() = server.close()

    @Test
    fun theReelHoldsEveryPhotoUnderTheFolderWithImagesTheServerServes() = runBlocking {
        // Walking the whole photos library with subfolders yields four photos, including sunset
        // from "Day two"; the labels are sorted so the check does not depend on the order the
        // server lists them in.
        val reel = photoReel(catalog, PhotoOpen(emptyList(), null, SlideshowOrder.WallOrder, photosId, includeSubfolders = true))
        assertEquals(listOf("beach", "hills", "rose", "sunset"), reel.map { it.label.substringBefore('.') }.sorted())
        for (photo in reel) {
            // Each photo's full URL must load and decode through ImageIO to an image at least 300
            // pixels wide; the label is the failure message.
            val image = assertNotNull(ImageIO.read(URI(assertNotNull(photo.fullUrl)).toURL()), photo.label)
            assertTrue(image.width >= 300, photo.label)
        }
        // Without subfolders the reel is the wall's own photos, in the order given.
        val ids = reel.map { it.itemId }.reversed()
        // The ids are reversed before they are passed in, so an equal result shows the reel
        // follows the list it is given rather than any order of its own.
        assertEquals(ids, photoReel(catalog, PhotoOpen(ids, ids[0], folderId = photosId)).map { it.itemId })
    }

    @Test
    fun theWallOpensItsPhotosAndItsBladeRunsTheSlideshowWithTheChoicesKept() = runBlocking {
        val holiday = catalog.allChildren(photosId).single { it.title == "Holiday 2023" }
        val wall = catalog.allChildren(holiday.id)
        // A wall of folders only offers no slideshow; one holding photos does.
        assertEquals(-1, SortLadder.photosRowIndex(null, null, true, catalog.allChildren(photosId)))
        assertTrue(SortLadder.photosRowIndex(null, null, true, wall) >= 0)
        val hills = wall.single { it.title.startsWith("hills") }
        // Only beach and hills are opened: the "Day two" subfolder on this wall is not a photo,
        // and hills is at index 1.
        val opened = photoReel(catalog, photoOpen(wall, hills.id))
        assertEquals(listOf("beach", "hills"), opened.map { it.label.substringBefore('.') })
        assertEquals(1, PhotoReel.startIndexOf(opened, hills.id))

        var started: PhotoOpen? = null
        // Stands in for the screen's start action and records the PhotoOpen the blade would
        // launch, with no starting photo.
        val start = { cards: List<MediaCard>, folder: String, subfolders: Boolean, order: SlideshowOrder ->
            started = photoOpen(cards, null, order, folder, subfolders)
        }
        // Looks up each act's position in PhotoBlade.ACTS and activates that row, so the test
        // follows the order of ACTS rather than fixed numbers.
        fun act(a: PhotoBlade.Act) = activatePhotosRow(null, null, emptyList(), holiday.id, start, wall, PhotoBlade.ACTS.indexOf(a))
        val speed = PhotoPrefs.slideshowSeconds
        try {
            // Speed moves one step along the intervals, Order switches WallOrder to Shuffled,
            // Subfolders turns inclusion on, and Start launches.
            act(PhotoBlade.Act.Speed)
            act(PhotoBlade.Act.Order)
            act(PhotoBlade.Act.Subfolders)
            act(PhotoBlade.Act.Start)
            assertEquals(PhotoSlideshow.intervalMsFor(PhotoSlideshow.nextInterval(speed)), PhotoPrefs.slideshowIntervalMs)
            val show = assertNotNull(started)
            assertEquals(SlideshowOrder.Shuffled, show.slideshow)
            assertEquals(listOf("beach", "hills", "sunset"), photoReel(catalog, show).map { it.label.substringBefore('.') }.sorted())
            // A second Subfolders press turns inclusion off again, so the next start leaves out
            // sunset.
            act(PhotoBlade.Act.Subfolders)
            act(PhotoBlade.Act.Start)
            assertEquals(listOf("beach", "hills"), photoReel(catalog, assertNotNull(started)).map { it.label.substringBefore('.') }.sorted())
        } finally {
            PhotoPrefs.slideshowSeconds = speed
            PhotoPrefs.slideshowOrder = SlideshowOrder.WallOrder
            PhotoPrefs.includeSubfolders = false
        }
    }

    @Test
    fun anEmptyFolderGivesAnEmptyReelThatCanOnlyBeLeft() = runBlocking {
        val empty = catalog.allChildren(photosId).single { it.title == "Empty" }
        val reel = photoReel(catalog, PhotoOpen(emptyList(), null, folderId = empty.id, includeSubfolders = true))
        assertTrue(reel.isEmpty())
        val state = PhotoViewerMachine.start(0, 0)
        // With no photos, Right is not consumed and only Escape does something: it exits.
        assertFalse(PhotoViewerMachine.onKey(state, Key.DirectionRight, 0, 5).consumed)
        assertTrue(PhotoViewerMachine.onKey(state, Key.Escape, 0, 5).exit)
    }

    @Test
    fun keysStepOpenTheIndexAndBackStopsAShowBeforeLeaving() {
        var s = PhotoViewerMachine.start(1, 4)
        // Stepping right goes 1 to 2 to 3, then stays at 3, the last photo.
        s = PhotoViewerMachine.onKey(s, Key.DirectionRight, 4, 5).state
        assertEquals(2, s.index)
        s = PhotoViewerMachine.onKey(s, Key.DirectionRight, 4, 5).state
        s = PhotoViewerMachine.onKey(s, Key.DirectionRight, 4, 5).state
        assertEquals(3, s.index, "stepping stops at the last photo")
        // INDEX switches to the index grid with the current photo, 3, selected; open() returns to
        // the photo view at the chosen index.
        s = PhotoViewerMachine.onPhotoCommand(s, PhotoViewerKeys.PhotoCommand.INDEX, 4).state
        assertEquals(PhotoViewerMode.INDEX to 3, s.mode to s.selected)
        s = PhotoViewerMachine.open(s, 0, 4)
        assertEquals(PhotoViewerMode.PHOTO to 0, s.mode to s.index)
        s = PhotoViewerMachine.startShow(s, 4, SlideshowOrder.WallOrder, seed = 1)
        // In wall order two ticks move the show from 0 to 1 to 2.
        s = PhotoViewerMachine.onTick(PhotoViewerMachine.onTick(s, 4), 4)
        assertEquals(2, s.index)
        // The first BACK only stops the running show; the second leaves the viewer.
        val back = PhotoViewerMachine.onPhotoCommand(s, PhotoViewerKeys.PhotoCommand.BACK, 4)
        assertFalse(back.state.running)
        assertFalse(back.exit)
        assertTrue(PhotoViewerMachine.onPhotoCommand(back.state, PhotoViewerKeys.PhotoCommand.BACK, 4).exit)
    }

    @Test
    fun aShuffledShowVisitsEachPhotoOnceFromTheStartAndSpeedsCycle() {
        // A shuffled plan over six photos starting at 4 begins with 4 and visits 0 to 5 once each,
        // and after() wraps from the last step to the first.
        val plan = SlideshowPlan.of(SlideshowOrder.Shuffled, 6, startAt = 4, seed = 7)
        assertEquals(4, plan.sequence().first())
        assertEquals((0 until 6).toSet(), plan.sequence().toSet())
        assertEquals(plan.at(0), plan.after(plan.at(5)), "the cycle wraps")
        // In wall order the sequence stays 0, 1, 2 although startAt is 2.
        assertEquals(listOf(0, 1, 2), SlideshowPlan.of(SlideshowOrder.WallOrder, 3, 2, 7).sequence())
        val speeds = generateSequence(PhotoSlideshow.INTERVALS_SECONDS.first()) { PhotoSlideshow.nextInterval(it) }.take(5).toList()
        // Five steps from the first interval equal the whole list plus its first entry, so there
        // are four intervals and nextInterval wraps from the last to the first.
        assertEquals(PhotoSlideshow.INTERVALS_SECONDS + PhotoSlideshow.INTERVALS_SECONDS.first(), speeds)
    }

    @Test
    fun foldersDrillPhotosOpenTheViewerAndOthersGoToDetail() {
        // Photos open the viewer; albums, and any folder even when its type is Photo, drill down;
        // other types go to detail.
        assertEquals(PhotoDestination.Photos, PhotoRouting.destinationFor("Photo", isFolder = false))
        assertEquals(PhotoDestination.Drill, PhotoRouting.destinationFor("PhotoAlbum", isFolder = false))
        assertEquals(PhotoDestination.Drill, PhotoRouting.destinationFor("Photo", isFolder = true))
        assertEquals(PhotoDestination.Detail, PhotoRouting.destinationFor("Movie", isFolder = false))
    }
}
