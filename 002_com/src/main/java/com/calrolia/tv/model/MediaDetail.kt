/*
 * Immutable full record of one media item: runtime and resume position are in milliseconds, and
 * only itemType and primaryAspect have defaults, both null.
 */
package com.calrolia.tv.model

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
)
