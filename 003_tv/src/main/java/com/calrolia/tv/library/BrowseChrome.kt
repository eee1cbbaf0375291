package com.calrolia.tv.library

import com.calrolia.tv.player.chipWidthUnits

/**
 * Layout measures for the Browse search chrome, in design-width units, kept in
 * one place so the text field, on-screen plate, chip band, and title stack agree.
 */
object BrowseChrome {
    const val DESIGN_WIDTH = 1920f

    // Root-content coordinates. Search grows leftward from its fixed end.
    const val SEARCH_END = 80f
    const val SEARCH_WIDTH = 420f
    const val SEARCH_TOP = 84f
    const val SEARCH_HEIGHT = 48f
    const val SEARCH_KEYBOARD_GAP = 12f
    const val KEYBOARD_TOP = 144f
    const val KEYBOARD_BOTTOM = 60f
    const val SIDEBAR_PLATE = 372f
    const val PLAY_PANEL_WIDTH = 520f
    const val RAIL_BAND = 44f
    const val RAIL_HOTSPOT = 42f

    const val CHIP_END = 96f
    const val CHIP_TOP = 72f
    const val CHIP_SEARCH_GAP = 24f

    const val HEADER_START = 80f
    const val HEADER_CHROME_GAP = 24f

    /**
     * 1920 - 80 - 420 = 1420.
     */
    fun searchLeftEdge(): Float = DESIGN_WIDTH - SEARCH_END - SEARCH_WIDTH

    /**
     * With the shell, chips clear the search box plus gap: 80 + 420 + 24 = 524 units from the
     * right, so their right edge is 1396.
     */
    fun chipEndInset(searchBoxShell: Boolean): Float =
        if (searchBoxShell) SEARCH_END + SEARCH_WIDTH + CHIP_SEARCH_GAP else CHIP_END

    fun chipRightEdge(searchBoxShell: Boolean): Float = DESIGN_WIDTH - chipEndInset(searchBoxShell)

    fun chipLeftEdge(searchBoxShell: Boolean): Float = chipRightEdge(searchBoxShell) - chipWidthUnits()

    /**
     * Without the search shell, DESIGN_WIDTH never wins the minOf, so the chrome starts at the
     * chip's left edge.
     */
    fun chromeLeftEdge(searchBoxShell: Boolean): Float =
        minOf(chipLeftEdge(searchBoxShell), if (searchBoxShell) searchLeftEdge() else DESIGN_WIDTH)

    fun headerMaxWidth(searchBoxShell: Boolean): Float =
        chromeLeftEdge(searchBoxShell) - HEADER_START - HEADER_CHROME_GAP
}
