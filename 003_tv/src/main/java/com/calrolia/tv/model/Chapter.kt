/*
 * A chapter marker whose title falls back to "Chapter 3" style when the name is null or blank.
 */
package com.calrolia.tv.model

data class Chapter(val number: Int, val startMs: Long, val name: String?) {
    val title: String get() = name?.takeIf { it.isNotBlank() } ?: "Chapter $number"
}
