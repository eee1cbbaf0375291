package com.calrolia.tv.model

/**
 * A span of a page attributed to one server library — the addressing for [MediaPage.sections].
 */
data class PageSection(
    /** The first item of the span. */
    val firstItemId: String,
    val libraryId: String,
    /** Display name of the library. */
    val libraryName: String,
)
