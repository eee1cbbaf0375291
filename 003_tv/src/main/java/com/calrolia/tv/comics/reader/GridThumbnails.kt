package com.calrolia.tv.comics.reader

/**
 * The pure row-aware thumbnail policy: a thumbnail is wanted only within [ROWS]
 * grid rows around the current selection.
 */
object GridThumbnails {
    const val ROWS = 2

    /** How far a cell may sit from the selection for [columns] and still get a thumbnail. */
    fun radius(columns: Int): Int = ROWS * columns.coerceAtLeast(1)

    /** Whether [index] lies within the radius around selection [selected] given [columns]. */
    fun asks(index: Int, selected: Int, columns: Int): Boolean {
        // Columns below 1 count as 1. With 4 columns the radius is 8, so selection 10 wants cells
        // 2 to 18.
        val radius = radius(columns)
        return index >= selected - radius && index <= selected + radius
    }
}
