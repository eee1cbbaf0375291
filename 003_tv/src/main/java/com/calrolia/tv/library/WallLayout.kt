package com.calrolia.tv.library

import com.calrolia.tv.model.MediaCard
import com.calrolia.tv.model.PageSection

/**
 * The wall's grid layout math: which row and column a card index sits on, how
 * many rows the wall has, and the pager slot of each card and section header.
 *
 * The cards split into runs: the first run holds the lead cell (index -1) and
 * the cards before the first section start, and every section in [starts]
 * opens a new run on a fresh row. In slot order each section's header sits
 * just before the section's first card. The unsectioned wall is the same grid
 * with a single run.
 */
class WallLayout private constructor(
    val columns: Int,
    val loaded: Int,
    private val starts: IntArray,
    val labels: List<String>,
    val headerKeys: List<String>,
) {
    /** True once the wall carries at least one section. */
    val sectioned: Boolean get() = starts.isNotEmpty()

    /** Number of sections. */
    val sectionCount: Int get() = starts.size

    /** The first card index of section [section]. */
    fun sectionStart(section: Int): Int = starts[section]

    /** Cell counts of every run. */
    private val runCells: IntArray

    /** Row index of every run's first row (runCells.size entries). */
    private val runFirstRow: IntArray

    /** The grid's row count, every run rounded up to whole rows. */
    val rowCount: Int

    init {
        runCells = IntArray(starts.size + 1)
        runFirstRow = IntArray(runCells.size)
        // At least one column keeps the ceiling division here and the row and column math below
        // from dividing by zero.
        require(columns >= 1) { "a wall has at least one column" }
        var row = 0
        for (run in runCells.indices) {
            val begin = if (run == 0) 0 else starts[run - 1]
            val end = if (run < starts.size) starts[run] else loaded
            // The first run also holds the lead cell at index -1.
            val cells = (end - begin) + if (run == 0) 1 else 0
            runCells[run] = cells
            runFirstRow[run] = row
            // Each run is rounded up to whole rows. With columns 4, loaded 10 and starts [3], run
            // 0 holds 3 cards plus the lead cell in 1 row, and run 1 holds 7 cards in 2 rows, so
            // rowCount is 3. A run with no cells takes no rows.
            row += (cells + columns - 1) / columns
        }
        rowCount = row
    }

    /** Row index of card [index]. */
    fun rowOf(index: Int): Int {
        val run = runOf(index)
        return runFirstRow[run] + offsetInRun(index, run) / columns
    }

    /** Column index of card [index]. */
    fun colOf(index: Int): Int = offsetInRun(index, runOf(index)) % columns

    /** Cells the row [row] actually fills (a run's ragged tail runs short). */
    fun rowLength(row: Int): Int {
        val run = runOfRow(row)
        // A run's last row can run short. In the example above, row 2 is the second row of run 1
        // and fills 7 - 4 = 3 cells.
        return minOf(columns, runCells[run] - (row - runFirstRow[run]) * columns)
    }

    /** The card at [col] of [row], clamped to the row's last cell. */
    fun cellInRow(row: Int, col: Int): Int = cellAt(row, minOf(col, rowLength(row) - 1))

    /** True when card [index] opens a row (leftmost column). */
    fun isRowStart(index: Int): Boolean = colOf(index) == 0

    /** True when card [index] is the last cell of its row. */
    fun isRowEnd(index: Int): Boolean = colOf(index) == rowLength(rowOf(index)) - 1

    /** The pager slot of card [index]: the lead cell is slot 0, each header before a card takes a slot. */
    fun slotOf(index: Int): Int =
        if (index == -1) 0 else index + 1 + headersAtOrBefore(index)

    /** The pager slot of section [section]'s header, just before its first card. */
    fun headerSlot(section: Int): Int = starts[section] + 1 + section

    /** The slot to scroll to for card [index]: a card in a section's first row anchors on the section's header. */
    fun topAnchorSlot(index: Int): Int {
        if (index == -1) return 0
        val run = runOf(index)
        // Anchoring a section's first row on its header keeps the header in view when scrolling to
        // those cards.
        return if (run >= 1 && offsetInRun(index, run) < columns) headerSlot(run - 1) else slotOf(index)
    }

    /**
     * Run k begins at starts[k-1], so the number of sections opened at or before the card is its
     * run.
     */
    private fun runOf(index: Int): Int = if (index == -1) 0 else headersAtOrBefore(index)

    /** Position of card [index] within its run; the lead cell is position 0 of the first run. */
    private fun offsetInRun(index: Int, run: Int): Int = when {
        index == -1 -> 0
        run == 0 -> index + 1
        else -> index - starts[run - 1]
    }

    /** How many sections open at or before card [index]. */
    private fun headersAtOrBefore(index: Int): Int {
        // starts is sorted ascending, so the first s with starts[s] > index is
        // found by binary search.
        var lo = 0
        var hi = starts.size
        while (lo < hi) {
            // The unsigned shift halves the sum correctly even if lo + hi overflows Int.
            val mid = (lo + hi) ushr 1
            if (starts[mid] <= index) lo = mid + 1 else hi = mid
        }
        return lo
    }

    /** The last run whose first row is at or before [row]. */
    private fun runOfRow(row: Int): Int {
        var lo = 0
        var hi = runFirstRow.size - 1
        while (lo < hi) {
            // Rounding the midpoint up lets lo = mid make progress; rounding down would loop
            // forever when hi = lo + 1. A run with no cells shares its first row with the next
            // run, and this search picks the later one.
            val mid = (lo + hi + 1) ushr 1
            if (runFirstRow[mid] <= row) lo = mid else hi = mid - 1
        }
        return lo
    }

    private fun cellAt(row: Int, col: Int): Int {
        val run = runOfRow(row)
        val offset = (row - runFirstRow[run]) * columns + col
        return when {
            // Offset 0 of the first run is the lead cell, not a card.
            run == 0 && offset == 0 -> -1
            run == 0 -> offset - 1
            else -> starts[run - 1] + offset
        }
    }

    companion object {
        /** The unsectioned grid - [loaded] cards, no sections. */
        fun unsectioned(columns: Int, loaded: Int): WallLayout =
            WallLayout(columns, loaded, IntArray(0), emptyList(), emptyList())

        /** The wall's layout for the loaded cards and their sections. */
        fun of(columns: Int, items: List<MediaCard>, sections: List<PageSection>): WallLayout {
            if (sections.isEmpty()) return unsectioned(columns, items.size)
            val seams = AlsoInSections.resolve(items, sections)
            return WallLayout(
                columns,
                items.size,
                seams.map { it.start }.toIntArray(),
                seams.map { it.label },
                seams.map { it.key },
            )
        }

        /** A hand-built layout with generated labels and header keys. */
        internal fun forTest(columns: Int, loaded: Int, starts: List<Int>): WallLayout =
            WallLayout(
                columns,
                loaded,
                starts.toIntArray(),
                starts.map { "Also in section at $it" },
                starts.mapIndexed { i, s -> "also-in:$i:$s" },
            )
    }
}
