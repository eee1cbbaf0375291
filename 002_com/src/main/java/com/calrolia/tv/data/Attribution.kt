package com.calrolia.tv.data

/**
 * One thing Calrolia is built on: a library, a font, or a tool, with the
 * short name of its [license] and a [url] to the project.
 */
data class Attribution(
    val name: String,
    val license: String,
    val url: String,
)
