package com.calrolia.tv

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.calrolia.tv.model.MediaCard
import com.calrolia.tv.model.MediaDetail
import com.calrolia.tv.model.PlayableMedia
import com.calrolia.tv.photos.PhotoItem
import com.calrolia.tv.photos.PhotoPrefs
import com.calrolia.tv.photos.PhotoReel
import com.calrolia.tv.photos.PhotoViewerScreen
import com.calrolia.tv.photos.SlideshowOrder
import com.calrolia.tv.source.MediaCatalog

/**
 * What the photo viewer opens on: the photos [ids] at [startId]; for a slideshow, every photo
 * under [folderId] instead when [includeSubfolders] is set.
 */
class PhotoOpen(
    val ids: List<String>,
    val startId: String?,
    val slideshow: SlideshowOrder? = null,
    val folderId: String? = null,
    val includeSubfolders: Boolean = false,
)

/** The photo viewer is built: photos offer View on the detail page, and walls their photo rows. */
fun installPhotoViewer() {
    PlayableMedia.photosSupported = true
}

/** The reel [open] asks for, its photos resolved through [catalog]. */
suspend fun photoReel(catalog: MediaCatalog, open: PhotoOpen): List<PhotoItem> {
    val folder = open.folderId
    if (open.includeSubfolders && folder != null) {
        return catalog.photoItems(catalog.photoDescendants(folder).map { it.itemId })
    }
    return catalog.photoItems(open.ids)
}

/** [PhotoOpen] for the detail page's [photo]: every photo of the library it was browsed from, else the one. */
fun photoOpenFrom(photo: MediaDetail, libraryId: String?) =
    PhotoOpen(listOf(photo.id), photo.id, folderId = libraryId, includeSubfolders = libraryId != null)

/** [PhotoOpen] for a wall's [cards]: its photos, in wall order. */
fun photoOpen(cards: List<MediaCard>, startId: String?, slideshow: SlideshowOrder? = null, folderId: String? = null, includeSubfolders: Boolean = false) =
    PhotoOpen(PhotoReel.of(cards).map { it.itemId }, startId, slideshow, folderId, includeSubfolders)

/** The photo viewer over [open]'s reel, its slideshow at [PhotoPrefs]' speed. */
@Composable
fun PhotoRoute(catalog: MediaCatalog, open: PhotoOpen, onBack: () -> Unit) {
    var reel by remember(open) { mutableStateOf<List<PhotoItem>?>(null) }
    LaunchedEffect(open) { reel = runCatching { photoReel(catalog, open) }.getOrDefault(emptyList()) }
    val photos = reel ?: return
    PhotoViewerScreen(
        reel = photos,
        startIndex = PhotoReel.startIndexOf(photos, open.startId),
        onExit = onBack,
        slideshowIntervalMs = PhotoPrefs.slideshowIntervalMs,
        autoStart = open.slideshow,
    )
}
