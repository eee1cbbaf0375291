package com.calrolia.tv.model

import com.calrolia.tv.comics.ComicRef
import com.calrolia.tv.library.MusicLabel
import com.calrolia.tv.purchased.PurchasedTitle

/**
 * displayLabel is computed from the other constructor values only when no label is passed. A
 * data-class copy() reuses the existing label, so changing title, path, year or music through copy
 * leaves the label as it was. A null childCount means unknown and never marks the item as empty.
 */
data class MediaDetail(
    val id: String,
    val title: String,
    val year: Int?,
    val overview: String?,
    val runtimeMs: Long,
    val genres: List<String>,
    val officialRating: String?,
    val communityRating: Float?,
    val posterUrl: String?,
    val backdropUrl: String?,
    val isFolder: Boolean,
    val resumePositionMs: Long,
    val played: Boolean,
    val itemType: String? = null,
    val primaryAspect: Float? = null,
    val comic: ComicRef? = null,
    val music: MusicInfo? = null,
    val path: String? = null,
    val photoUrl: String? = null,
    val seriesName: String? = null,
    val seasonNumber: Int? = null,
    val episodeNumber: Int? = null,
    val people: List<Person> = emptyList(),
    val chapters: List<Chapter> = emptyList(),
    val externalIds: Map<String, String> = emptyMap(),
    val purchased: PurchasedTitle? = null,
    // Kind-aware label, computed once here so every detail caller gets it.
    val displayLabel: String = MusicLabel.compute(itemType, path, title, music?.artist, year),
    /**
     * Direct child count. Used by [WatchedMark] so that a watched folder or container with
     * `childCount == 0` shows no check mark.
     */
    val childCount: Int? = null,
)
