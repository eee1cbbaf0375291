/*
 * Immutable summary of one media item; the three boolean flags default to false, and itemType and
 * primaryAspect default to null.
 */
package com.calrolia.tv.model

data class MediaCard(
    val id: String,
    val title: String,
    val year: Int?,
    val posterUrl: String?,
    val isFolder: Boolean = false,
    val isPaused: Boolean = false,
    val played: Boolean = false,
    val itemType: String? = null,
    val primaryAspect: Float? = null,
)
