@file:JvmName("DisplayPrefsKt")

package com.calrolia.tv.ui.placeholder

/**
 * Item kinds treated as personal media.
 */
private val PERSONAL_ITEM_KINDS = setOf("VIDEO", "MUSICVIDEO", "AUDIO", "PHOTO", "PHOTOALBUM", "AUDIOBOOK")
/**
 * Matched only after trimming and lowercasing, so entries must stay lowercase.
 */
private val PERSONAL_COLLECTIONS = setOf("homevideos", "musicvideos", "music", "photos")

/** Item kinds whose placeholder follows the personal preview setting. */
private val QUIET_VIDEO_KINDS = setOf("VIDEO", "PHOTO", "PHOTOALBUM")

/**
 * A primary aspect at or above this counts as wide enough to be an extracted frame.
 */
private const val EXTRACTED_FRAME_MIN_ASPECT = 1.2f

/**
 * Strips every non-letter and uppercases, so "MusicVideo" and "Photo-Album" become "MUSICVIDEO"
 * and "PHOTOALBUM". A null type, or one with no letters, gives null.
 */
fun normalizeItemKind(itemType: String?): String? =
    itemType?.filter { it.isLetter() }?.uppercase()?.ifEmpty { null }

/**
 * Whether an item is personal media, judged by its item kind or, failing that, by the
 * collection type of its library.
 */
private fun isPersonal(itemType: String?, context: PlaceholderContext?): Boolean {
    val key = normalizeItemKind(itemType)
    val collectionType = context?.collectionType?.trim()?.lowercase()
    // A null kind or collection type is in neither set, so an unknown item with no context is not
    // personal.
    return key in PERSONAL_ITEM_KINDS || collectionType in PERSONAL_COLLECTIONS
}

/** Preview placeholder when personal previews are on, the simple one otherwise. */
private fun quietOrPreview(): PlaceholderKind =
    if (DisplayPrefs.personalVideoPreviews) PlaceholderKind.PERSONAL_PREVIEW
    else PlaceholderKind.PERSONAL_SIMPLE

/**
 * Generated-art selection.
 *
 * Audio and audiobooks always get `PERSONAL_SIMPLE` and music videos always get `KEY_ART`.
 * Videos and photos follow the personal preview setting. Any other kind is decided by the
 * collection type, defaulting to `KEY_ART`.
 */
fun placeholderKindForItem(itemType: String?, context: PlaceholderContext? = null): PlaceholderKind {
    val collectionType = context?.collectionType?.trim()?.lowercase()
    return when (normalizeItemKind(itemType)) {
        "AUDIO", "AUDIOBOOK" -> PlaceholderKind.PERSONAL_SIMPLE
        "MUSICVIDEO" -> PlaceholderKind.KEY_ART
        in QUIET_VIDEO_KINDS -> quietOrPreview()
        // Otherwise the collection type of the library decides.
        else -> when (collectionType) {
            "musicvideos" -> PlaceholderKind.KEY_ART
            "photos" -> quietOrPreview()
            "music" -> PlaceholderKind.PERSONAL_SIMPLE
            "homevideos" -> quietOrPreview()
            else -> PlaceholderKind.KEY_ART
        }
    }
}

/**
 * Whether the server's primary image should be shown instead of the generated placeholder.
 *
 * Wide primary images of personal items are treated as extracted video frames and are shown
 * only when [DisplayPrefs.personalVideoPreviews] is on.
 */
fun showServerPoster(
    posterUrl: String?,
    itemType: String?,
    primaryAspect: Float?,
    context: PlaceholderContext? = null,
): Boolean {
    // Without a URL the generated placeholder is always used, whatever the setting.
    if (posterUrl == null) return false
    // A missing aspect never counts as an extracted frame.
    val extractedFrame = isPersonal(itemType, context) && (primaryAspect ?: 0f) >= EXTRACTED_FRAME_MIN_ASPECT
    // Anything other than an extracted frame is always shown once a URL exists.
    return !extractedFrame || DisplayPrefs.personalVideoPreviews
}
