package com.calrolia.tv.comics.reader

/**
 * Whether the reader is choosing a page or reading one.
 */
enum class ReaderMode { GRID, PAGE }
