@file:JvmName("DisplayPrefsKt")

package com.calrolia.tv.ui.placeholder

import com.calrolia.tv.model.MediaCard
import com.calrolia.tv.model.MediaDetail
import com.calrolia.tv.model.PlayableMedia

private val PERSONAL_ITEM_KINDS = setOf("VIDEO", "MUSICVIDEO", "AUDIO", "PHOTO", "PHOTOALBUM", "AUDIOBOOK")
/**
 * Collection types are trimmed and lowercased before lookup, so entries here must be lowercase.
 */
private val PERSONAL_COLLECTIONS = setOf("homevideos", "musicvideos", "music", "photos")

/** Video/image kinds that get the quiet tier, or the extracted-frame preview tier once opted in. */
private val QUIET_VIDEO_KINDS = setOf("VIDEO", "PHOTO", "PHOTOALBUM")
/**
 * music and musicvideos are personal but not previewable.
 */
private val PREVIEWABLE_COLLECTIONS = setOf("homevideos", "photos")

/** Extracted-frame stills are only treated as such at ≥ this primary aspect (landscape). */
private const val EXTRACTED_FRAME_MIN_ASPECT = 1.2f

/** Item kinds whose server image is always shown. */
private val OWN_IMAGE_ITEM_KINDS = setOf("PHOTO", "PHOTOALBUM")

/**
 * Normalises a raw item type to the selector's kind vocabulary. Delegates to the shared
 * [PlayableMedia.normalizeKind].
 */
fun normalizeItemKind(itemType: String?): String? = PlayableMedia.normalizeKind(itemType)

/** Personal surfaces by item kind OR by a personal collectionType. */
private fun isPersonal(itemType: String?, context: PlaceholderContext?): Boolean =
    normalizeItemKind(itemType) in PERSONAL_ITEM_KINDS ||
        context?.collectionType?.trim()?.lowercase() in PERSONAL_COLLECTIONS

/** The preview tier when personal video previews are enabled, otherwise the quiet tier. */
private fun quietOrPreview(): PlaceholderKind =
    if (DisplayPrefs.personalVideoPreviews) PlaceholderKind.PERSONAL_PREVIEW else PlaceholderKind.PERSONAL_SIMPLE

/**
 * Picks the placeholder kind for an item. Item-kind branches take precedence over the collection
 * category; video/image kinds and previewable collections get the quiet tier, or the preview tier
 * once the opt-in is on.
 */
fun placeholderKindForItem(itemType: String?, context: PlaceholderContext? = null): PlaceholderKind {
    // Item kind is matched first. The collection is consulted only when the kind matches none of
    // these, including a null kind.
    return when (normalizeItemKind(itemType)) {
        // Audio, audiobooks and books always use the simple personal placeholder.
        "AUDIO", "AUDIOBOOK", "BOOK" -> PlaceholderKind.PERSONAL_SIMPLE
        "MUSICVIDEO" -> PlaceholderKind.KEY_ART
        in QUIET_VIDEO_KINDS -> quietOrPreview()
        else -> when (placeholderKindFor(context?.collectionType)) {
            // A key-art collection keeps key art. Any other result is replaced by the personal
            // tiers below.
            PlaceholderKind.KEY_ART -> PlaceholderKind.KEY_ART
            else ->
                if (context?.collectionType?.trim()?.lowercase() in PREVIEWABLE_COLLECTIONS) quietOrPreview()
                else PlaceholderKind.PERSONAL_SIMPLE
        }
    }
}

/**
 * Whether a surface renders the real server poster rather than a placeholder. There is nothing to
 * show without a poster URL. Purchased items and items whose own image is the artwork always show
 * it. A landscape frame on a personal item is treated as an extracted frame and is only shown once
 * personal video previews are enabled.
 */
fun showServerPoster(
    posterUrl: String?,
    itemType: String?,
    primaryAspect: Float?,
    context: PlaceholderContext? = null,
    purchased: Boolean = false,
): Boolean {
    if (posterUrl == null) return false
    // This is checked before the extracted-frame test, so purchased items show their poster even
    // when landscape and previews are off.
    if (purchased) return true
    if (normalizeItemKind(itemType) in OWN_IMAGE_ITEM_KINDS) return true
    // A missing aspect counts as 0, so it never marks an extracted frame. A 16:9 frame (about
    // 1.78) qualifies; a 2:3 poster (about 0.67) does not.
    val extractedFrame = isPersonal(itemType, context) && (primaryAspect ?: 0f) >= EXTRACTED_FRAME_MIN_ASPECT
    return !extractedFrame || DisplayPrefs.personalVideoPreviews
}

/** Convenience overload over the card model. */
fun showServerPoster(card: MediaCard, context: PlaceholderContext? = null): Boolean =
    showServerPoster(card.posterUrl, card.itemType, card.primaryAspect, context, card.purchased != null)

/** Overload over the detail model. */
fun showServerPoster(detail: MediaDetail, context: PlaceholderContext? = null): Boolean =
    showServerPoster(detail.posterUrl, detail.itemType, detail.primaryAspect, context, detail.purchased != null)
