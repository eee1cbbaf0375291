/*
 * A plain value holding an id, a title and a kind that defaults to null.
 */
package com.calrolia.tv.library

data class FolderEntry(
    val id: String,
    val title: String,
    val kind: String? = null,
)
