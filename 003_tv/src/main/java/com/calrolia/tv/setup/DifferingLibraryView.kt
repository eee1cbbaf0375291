package com.calrolia.tv.setup

/**
 * A library that already exists under the wanted name but does not show what is wanted.
 *
 * [was] is what the library currently shows, [wanted] is what it should show, and [why] states the
 * disagreement in words.
 */
data class DifferingLibraryView(
    val folder: String,
    val library: String,
    val was: String,
    val wanted: String,
    val why: String,
)
