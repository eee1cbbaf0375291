package com.calrolia.tv.model

import com.calrolia.tv.comics.ComicRef
import com.calrolia.tv.library.MusicLabel
import com.calrolia.tv.purchased.PurchasedTitle

/**
 * copy() carries over the current displayLabel instead of recomputing it, so a copy with a new
 * title, path, year, type or music keeps the old label unless displayLabel is passed as well.
 */
data class MediaCard(
    val id: String,
    val title: String,
    val year: Int?,
    val posterUrl: String?,
    val isFolder: Boolean = false,
    val isPaused: Boolean = false,
    val played: Boolean = false,
    val itemType: String? = null,
    // Aspect ratio (width/height) of the poster image; null when unknown.
    val primaryAspect: Float? = null,
    val comic: ComicRef? = null,
    val music: MusicInfo? = null,
    val path: String? = null,
    val childCount: Int? = null,
    val recursiveItemCount: Int? = null,
    val photoUrl: String? = null,
    val seriesName: String? = null,
    val seasonNumber: Int? = null,
    val episodeNumber: Int? = null,
    val purchased: PurchasedTitle? = null,
    // Derived from the item type, path, title, artist and year unless given explicitly.
    val displayLabel: String = MusicLabel.compute(itemType, path, title, music?.artist, year),
)
