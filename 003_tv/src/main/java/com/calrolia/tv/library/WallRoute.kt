package com.calrolia.tv.library

/**
 * D-pad routing for the library wall as a pure function of the focused index, the column count,
 * how many catalog items are loaded, the total count, and whether the chip row / search field
 * are present.
 *
 * The BACK card sits in the first grid slot, so catalog index `i` occupies grid position `i + 1`.
 */
object WallRoute {

    /** The focused index used for the BACK card. */
    const val BACK_CARD = -1

    /**
     * Where focus should go for one D-pad move. A [Cell] carries the target catalog index;
     * `snapTop = true` asks the wall to bring that cell to the top of the viewport.
     */
    sealed interface To {
        data class Cell(val index: Int, val snapTop: Boolean = false) : To
        object Chip : To
        object Search : To
        object Stay : To
    }

    /**
     * DPAD_UP: one row up when there is a row above; from the top row go to the search field,
     * else the chip row, else wrap to the bottom row.
     */
    fun up(index: Int, columns: Int, loaded: Int, total: Int, chipPresent: Boolean, searchPresent: Boolean = false): To = when {
        // Grid positions 0 until columns make the top row. With the BACK card at position 0, those
        // are indices -1 through columns - 2. A card at index columns - 1 moves up by columns to
        // BACK_CARD.
        index == BACK_CARD || (index < columns - 1) -> when {
            searchPresent -> To.Search
            chipPresent -> To.Chip
            else -> wrapToBottom(index, columns, loaded, total)
        }
        else -> To.Cell(index - columns)
    }

    /**
     * DPAD_DOWN: one row down (clamped to the last loaded item) while not in the last row; from the
     * last row of a fully loaded wall wrap to the same column of the top row, snapped to the top;
     * otherwise stay.
     */
    fun down(index: Int, columns: Int, loaded: Int, total: Int): To {
        // Columns must be positive, or this division throws. The last row starts at grid slot
        // (loaded / columns) * columns, which is index 9 for 5 columns and 12 loaded. The BACK
        // card is in the last row only when loaded < columns.
        val inLastRow = if (index == BACK_CARD) loaded < columns else index >= ((loaded / columns) * columns) - 1
        if (!inLastRow) {
            // The row below may be short. With 5 columns and 12 loaded, index 8 would step to 13
            // and is clamped to 11.
            return To.Cell(minOf(if (index == BACK_CARD) columns - 1 else index + columns, loaded - 1))
        }
        // Only a catalog card wraps, and only once every item is loaded. The BACK card in the last
        // row stays.
        if (index != BACK_CARD && fullyLoaded(columns, loaded, total)) {
            // (index + 1) % columns is the grid column. Top-row column c holds index c - 1, which
            // is BACK_CARD for column 0.
            val col = (index + 1) % columns
            return if (col == 0) To.Cell(BACK_CARD, snapTop = true) else To.Cell(col - 1, snapTop = true)
        }
        return To.Stay
    }

    /** DPAD_UP from the chip row: wrap to the bottom row. */
    fun upFromChip(index: Int, columns: Int, loaded: Int, total: Int): To = wrapToBottom(index, columns, loaded, total)

    /** DPAD_UP from the search field: the chip row when present, else wrap to the bottom row. */
    fun upFromSearch(index: Int, columns: Int, loaded: Int, total: Int, chipPresent: Boolean): To = when {
        chipPresent -> To.Chip
        else -> wrapToBottom(index, columns, loaded, total)
    }

    /** DPAD_DOWN from the search field: the card at [index]. */
    fun downFromSearch(index: Int): To = To.Cell(index)

    /** DPAD_DOWN from the chip row: the card at [index]. */
    fun downFromChip(index: Int): To = To.Cell(index)

    /** Layout-aware DPAD_UP; sectioned layouts use [Geometry]. */
    fun up(index: Int, layout: WallLayout, total: Int, chipPresent: Boolean, searchPresent: Boolean = false): To {
        if (!layout.sectioned) return up(index, layout.columns, layout.loaded, total, chipPresent, searchPresent)
        return Geometry.up(index, layout, total, chipPresent, searchPresent)
    }

    /** Layout-aware DPAD_DOWN; sectioned layouts use [Geometry]. */
    fun down(index: Int, layout: WallLayout, total: Int): To {
        if (!layout.sectioned) return down(index, layout.columns, layout.loaded, total)
        return Geometry.down(index, layout, total)
    }

    /** Layout-aware DPAD_UP from the chip row. */
    fun upFromChip(index: Int, layout: WallLayout, total: Int): To {
        if (!layout.sectioned) return upFromChip(index, layout.columns, layout.loaded, total)
        return Geometry.upFromChip(index, layout, total)
    }

    /** Layout-aware DPAD_UP from the search field. */
    fun upFromSearch(index: Int, layout: WallLayout, total: Int, chipPresent: Boolean): To {
        if (!layout.sectioned) return upFromSearch(index, layout.columns, layout.loaded, total, chipPresent)
        return Geometry.upFromSearch(index, layout, total, chipPresent)
    }

    /** Routing for sectioned layouts, using the layout's own row/column mapping. */
    object Geometry {
        /** DPAD_UP: the same column in the row above; from the first row the search field, the chip
         *  row, or a wrap to the bottom row. */
        fun up(index: Int, layout: WallLayout, total: Int,
               chipPresent: Boolean, searchPresent: Boolean): To = when {
            layout.rowOf(index) > 0 ->
                To.Cell(layout.cellInRow(layout.rowOf(index) - 1, layout.colOf(index)))
            searchPresent -> To.Search
            chipPresent -> To.Chip
            else -> wrapToBottom(index, layout, total)
        }

        /** DPAD_DOWN: the same column in the row below; from the last row wrap to the first row,
         *  snapped to the top, when the wall wraps; otherwise stay. */
        fun down(index: Int, layout: WallLayout, total: Int): To {
            val row = layout.rowOf(index)
            if (row < layout.rowCount - 1) {
                return To.Cell(layout.cellInRow(row + 1, layout.colOf(index)))
            }
            // This matches the flat wall: the BACK card never wraps down, and wrapping waits for
            // the whole catalog.
            if (index != BACK_CARD && wraps(layout, total)) {
                return To.Cell(layout.cellInRow(0, layout.colOf(index)), snapTop = true)
            }
            return To.Stay
        }

        fun upFromChip(index: Int, layout: WallLayout, total: Int): To =
            wrapToBottom(index, layout, total)

        fun upFromSearch(index: Int, layout: WallLayout, total: Int, chipPresent: Boolean): To =
            if (chipPresent) To.Chip else wrapToBottom(index, layout, total)

        /** The same column in the last row when the wall wraps, else stay. */
        private fun wrapToBottom(index: Int, layout: WallLayout, total: Int): To =
            if (!wraps(layout, total)) To.Stay
            else To.Cell(layout.cellInRow(layout.rowCount - 1, layout.colOf(index)))

        /** Wrapping needs more than one row and the whole catalog loaded. */
        private fun wraps(layout: WallLayout, total: Int): Boolean =
            layout.rowCount > 1 && layout.loaded >= total
    }

    /** The matching column of the last row (clamped to the last loaded item) once the wall is fully
     *  loaded, else stay. */
    private fun wrapToBottom(index: Int, columns: Int, loaded: Int, total: Int): To {
        if (!fullyLoaded(columns, loaded, total)) return To.Stay
        // For a top-row index, index + 1 is its grid column. The BACK card is column 0.
        val col = if (index == BACK_CARD) 0 else index + 1
        // This is the index of the last row's first slot. With 5 columns and 12 loaded it is 9, so
        // column 3 gives 12, clamped to 11.
        val lastRowFirst = (loaded / columns) * columns - 1
        return To.Cell(minOf(lastRowFirst + col, loaded - 1))
    }

    /**
     * loaded >= columns means the loaded + 1 grid slots span more than one row, like Geometry's
     * rowCount > 1.
     */
    private fun fullyLoaded(columns: Int, loaded: Int, total: Int): Boolean =
        loaded >= columns && loaded >= total
}
