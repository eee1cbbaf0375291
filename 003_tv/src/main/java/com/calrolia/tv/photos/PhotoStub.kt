package com.calrolia.tv.photos

/** A photo item: its id and its label. */
data class PhotoStub(
    val itemId: String,
    val label: String,
)
