package com.calrolia.tv.photos

import com.calrolia.tv.model.MediaCard
import com.calrolia.tv.model.PlayableMedia

/**
 * Pure classifiers + destination mapping that route a drilled-into card.
 */
object PhotoRouting {

    /**
     * Compared against PlayableMedia.normalizeKind output, so these must stay in the form it
     * returns.
     */
    private const val PHOTO = "PHOTO"
    private const val PHOTO_ALBUM = "PHOTOALBUM"

    /** True for a single photo (after kind normalization). */
    fun isPhoto(itemType: String?): Boolean =
        PlayableMedia.normalizeKind(itemType) == PHOTO

    /** True for a photo-album (after kind normalization). */
    fun isPhotoAlbum(itemType: String?): Boolean =
        PlayableMedia.normalizeKind(itemType) == PHOTO_ALBUM

    /**
     * Where a card of [itemType] routes when drilled into. Folders and
     * photo-albums drill, photos open the viewer, everything else goes to detail.
     */
    fun destinationFor(
        itemType: String?,
        isFolder: Boolean,
    ): PhotoDestination = when {
        // Order matters: the folder flag wins, so a folder whose kind normalizes to PHOTO still
        // drills instead of opening the viewer.
        isFolder -> PhotoDestination.Drill
        isPhoto(itemType) -> PhotoDestination.Photos
        isPhotoAlbum(itemType) -> PhotoDestination.Drill
        else -> PhotoDestination.Detail
    }

    /** [destinationFor] for a whole [MediaCard]. */
    fun destinationFor(card: MediaCard): PhotoDestination =
        destinationFor(card.itemType, card.isFolder)
}
