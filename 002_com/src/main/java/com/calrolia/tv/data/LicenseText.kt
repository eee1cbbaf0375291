package com.calrolia.tv.data

/**
 * A full license text Calrolia displays: an [id], a [title] and the complete
 * [body].
 */
data class LicenseText(
    val id: String,
    val title: String,
    val body: String,
)
