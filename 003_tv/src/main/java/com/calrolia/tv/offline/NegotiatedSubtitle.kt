package com.calrolia.tv.offline

/** A subtitle track the server negotiated for offline download. */
data class NegotiatedSubtitle(
    val serverIndex: Int,
    val url: String,
    val label: String,
    val language: String?,
    val codec: String,
    val isForced: Boolean,
    val isDefault: Boolean,
)
