package com.calrolia.tv.offline

import kotlinx.serialization.Serializable

/**
 * A subtitle sidecar stored alongside an offline video.
 */
@Serializable
data class OfflineSubtitle(
    val serverIndex: Int,
    val fileName: String,
    val label: String,
    val language: String? = null,
    val codec: String = "srt",
    val isForced: Boolean = false,
    val isDefault: Boolean = false,
)
