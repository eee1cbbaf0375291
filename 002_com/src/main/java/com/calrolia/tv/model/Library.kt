/*
 * Holds a library's id, name and optional collection type as an immutable value.
 */
package com.calrolia.tv.model

data class Library(
    val id: String,
    val name: String,
    val collectionType: String?,
)
