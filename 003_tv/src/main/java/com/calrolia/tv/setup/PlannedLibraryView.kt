package com.calrolia.tv.setup

/**
 * Plain string form of one planned library: folder, name, type, path and reason.
 */
data class PlannedLibraryView(
    val folder: String,
    val name: String,
    val type: String,
    val path: String,
    val why: String,
)
