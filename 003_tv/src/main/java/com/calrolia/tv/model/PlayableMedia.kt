package com.calrolia.tv.model

import java.util.Locale

/**
 * What counts as something Calrolia can hand to its video player.
 *
 * Anything not explicitly known-unplayable is treated as playable.
 */
object PlayableMedia {
    /**
     * Shared title for the unsupported screen; the body text comes from unsupportedBody.
     */
    const val UNSUPPORTED_TITLE = "Not supported on this screen yet"

    /** When set, audio kinds count as playable. */
    var audioSupported: Boolean = false

    /** When set, photos can be opened in the viewer. */
    var photosSupported: Boolean = false

    /** When set, audiobooks count as playable. */
    var audiobooksSupported: Boolean = false

    /**
     * These kinds are also keys in UNPLAYABLE_KINDS, so audioSupported only takes effect because
     * isPlayable checks it before that map.
     */
    private val AUDIO_KINDS = setOf("AUDIO", "MUSICALBUM", "MUSICARTIST")
    private val AUDIOBOOK_KINDS = setOf("AUDIOBOOK")
    // Kinds that can't be played, each with the sentence shown in place of playback.
    private val UNPLAYABLE_KINDS = mapOf(
        "AUDIO" to "Calrolia plays video. You can browse your music here, but not play it.",
        "AUDIOBOOK" to "Calrolia plays video. You can browse your audiobooks here, but not play them.",
        "BOOK" to "Calrolia plays video. You can browse your books here, but not read them.",
        "PHOTO" to "Calrolia plays video. You can browse your photos here, but not view them.",
        "PHOTOALBUM" to "Calrolia plays video. You can browse your photos here, but not view them.",
        "MUSICALBUM" to "Calrolia plays video. You can browse your music here, but not play it.",
        "MUSICARTIST" to "Calrolia plays video. You can browse your music here, but not play it.",
    )

    /**
     * Used for kinds with no entry in UNPLAYABLE_KINDS, including a null type.
     */
    private const val GENERIC_BODY =
        "Calrolia plays video. You can browse this item here, but not play it."

    /** Item type -> its letters only, uppercased; null when nothing is left. */
    fun normalizeKind(itemType: String?): String? =
        itemType?.filter { it.isLetter() }?.uppercase(Locale.ROOT)?.ifEmpty { null }

    /** Whether a title/card of this item type should offer a play button and a card tap. */
    fun isPlayable(itemType: String?): Boolean {
        // Letters only and uppercased, so "Music Album" and "musicAlbum" both become "MUSICALBUM"
        // and match the keys.
        val kind = normalizeKind(itemType)
        if (audioSupported && kind in AUDIO_KINDS) return true
        if (audiobooksSupported && kind in AUDIOBOOK_KINDS) return true
        // A null, empty or unknown kind is never in the map, so it counts as playable.
        // photosSupported is never checked here, so photos stay unplayable.
        return kind !in UNPLAYABLE_KINDS
    }

    /**
     * Any non-null purchased value blocks playback, whatever the item type.
     */
    fun isPlayable(detail: MediaDetail): Boolean = detail.purchased == null && isPlayable(detail.itemType)

    fun isPlayable(card: MediaCard): Boolean = card.purchased == null && isPlayable(card.itemType)

    /** Whether this is an audio track. */
    fun isAudioTrack(itemType: String?): Boolean = normalizeKind(itemType) == "AUDIO"

    /** Photos that can be viewed, when photo support is on. */
    fun isViewablePhoto(itemType: String?): Boolean = photosSupported && normalizeKind(itemType) == "PHOTO"

    /** A sentence telling the user what they *can* still do with this item — not just what they can't. */
    fun unsupportedBody(itemType: String?): String =
        UNPLAYABLE_KINDS[normalizeKind(itemType)] ?: GENERIC_BODY
}
