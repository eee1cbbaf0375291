package com.calrolia.tv.detail

/**
 * Pure grid focus arithmetic: given the focused cell index, columns and count,
 * where does focus go for each direction?
 */
object GridStep {

    sealed interface To {
        data class Cell(val index: Int) : To
        /** Consume the key; focus stays put. */
        data object Stay : To
        /** Leave the grid upwards. */
        data object Escape : To
    }

    /**
     * Down steps one row below, clamped to the last cell so a trailing partial
     * row stays reachable; from the last row a further press goes nowhere.
     */
    fun down(index: Int, columns: Int, count: Int): To {
        if (!valid(index, columns, count)) return To.Stay
        if (inLastRow(index, columns, count)) return To.Stay
        // With 4 columns and 10 cells, index 6 goes to min(10, 9) = 9, the last cell of the
        // partial row.
        return To.Cell(minOf(index + columns, count - 1))
    }

    /** Up off the first row escapes the grid. */
    fun up(index: Int, columns: Int, count: Int): To {
        // Unlike other directions, invalid input leaves the grid instead of staying.
        if (!valid(index, columns, count)) return To.Escape
        if (index < columns) return To.Escape
        return To.Cell(index - columns)
    }

    fun left(index: Int, columns: Int, count: Int): To {
        if (!valid(index, columns, count)) return To.Stay
        if (index % columns == 0) return To.Stay
        return To.Cell(index - 1)
    }

    fun right(index: Int, columns: Int, count: Int): To {
        if (!valid(index, columns, count)) return To.Stay
        if (index % columns == columns - 1) return To.Stay
        // Stops at the end of a partial last row, e.g. index 9 of 10.
        if (index + 1 >= count) return To.Stay
        return To.Cell(index + 1)
    }

    private fun inLastRow(index: Int, columns: Int, count: Int): Boolean =
        index / columns == (count - 1) / columns

    /**
     * Guards the division and modulo below, where zero columns would throw.
     */
    private fun valid(index: Int, columns: Int, count: Int): Boolean =
        columns > 0 && count > 0 && index in 0 until count
}
