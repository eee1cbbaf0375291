/*
 * Builds the "Also in" caption from a library name, trimming surrounding whitespace.
 */
package com.calrolia.tv.library

object MergedWallCopy {
    fun alsoIn(libraryName: String): String = "Also in ${libraryName.trim()}"
}
