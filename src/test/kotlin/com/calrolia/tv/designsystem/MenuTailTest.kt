/*
 * Checks pinnedMenuTailCount, which counts how many menu rows at the end of a list are pinned,
 * using lists of collection types. Only the unbroken run of synthetic rows at the tail counts, and
 * every row of the home hub must fall into that run.
 */
package com.calrolia.tv.designsystem

import com.calrolia.tv.home.HomeMenu
import kotlin.test.Test
import kotlin.test.assertEquals

class MenuTailTest {
    @Test
    fun onlyTheTrailingRunOfSyntheticRowsIsPinned() {
        // The list ends with retry and downloads, which gives 2; tvshows breaks the run, so the
        // settings row earlier in the list is not counted.
        assertEquals(2, pinnedMenuTailCount(listOf("movies", "settings", "tvshows", "retry", "downloads")))
        // A library row at the end means nothing is pinned, even though settings appears earlier.
        assertEquals(0, pinnedMenuTailCount(listOf("settings", "movies")))
    }

    @Test
    fun everyHomeHubRowIsPinned() {
        // The hub is built with every optional row turned on, so all of those rows must be counted
        // as pinned.
        val rows = HomeMenu.hub(HomeMenu.HubPhase.Unreachable, hasLibraries = true, downloadsHeld = true, update = true)
        assertEquals(rows.size, pinnedMenuTailCount(rows.map { it.collectionType }))
    }
}
