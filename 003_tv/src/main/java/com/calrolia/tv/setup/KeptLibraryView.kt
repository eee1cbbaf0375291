package com.calrolia.tv.setup

/** A kept folder paired with its library name. */
data class KeptLibraryView(
    val folder: String,
    val library: String,
)
