/*
 * Pins the rows and their order that HomeMenu.hub builds for each hub phase, and what
 * HomeMenu.television offers. The tests compare only row ids, with the ids helper turning the
 * built rows into that list.
 */
package com.calrolia.tv.home

import com.calrolia.tv.home.HomeMenu.HubPhase
import kotlin.test.Test
import kotlin.test.assertEquals

class HomeMenuTest {
    /**
     * Passes the flags to hub in its parameter order (libraries, downloads, update) and keeps only
     * each row's id.
     */
    private fun ids(phase: HubPhase, libraries: Boolean, downloads: Boolean, update: Boolean) =
        HomeMenu.hub(phase, libraries, downloads, update).map { it.id }

    @Test
    fun connectingShowsNoRowsAtAll() {
        // While connecting, no row is shown even with every flag on.
        assertEquals(emptyList(), ids(HubPhase.Connecting, libraries = true, downloads = true, update = true))
    }

    @Test
    fun unreachableOffersReconnectThenDownloadsThenUpdateThenSettings() {
        assertEquals(
            listOf(HomeMenu.RECONNECT_ID, HomeMenu.DOWNLOADS_ID, HomeMenu.UPDATE_ID, HomeMenu.SETTINGS_ID),
            ids(HubPhase.Unreachable, libraries = true, downloads = true, update = true),
        )
        // With no libraries, downloads or update, unreachable still offers reconnect and settings.
        assertEquals(listOf(HomeMenu.RECONNECT_ID, HomeMenu.SETTINGS_ID), ids(HubPhase.Unreachable, false, false, false))
    }

    @Test
    fun readyPutsYourLibraryFirstAndSettingsLast() {
        // When ready with libraries, downloads being held adds no row and only Your Library and
        // Settings appear.
        assertEquals(listOf(HomeMenu.YOUR_LIBRARY_ID, HomeMenu.SETTINGS_ID), ids(HubPhase.Ready, true, true, false))
        // Ready with no libraries and an update waiting shows the update row before Settings.
        assertEquals(listOf(HomeMenu.UPDATE_ID, HomeMenu.SETTINGS_ID), ids(HubPhase.Ready, false, false, true))
    }

    @Test
    fun televisionShowsRetryOnlyAfterLoadingFailed() {
        // While loading, television shows nothing, even with an update waiting.
        assertEquals(emptyList(), HomeMenu.television(hasLibraries = false, loading = true, update = true))
        // Once loading has finished with no libraries, Retry appears before Settings.
        assertEquals(
            listOf(HomeMenu.RETRY_ID, HomeMenu.SETTINGS_ID),
            HomeMenu.television(hasLibraries = false, loading = false, update = false).map { it.id },
        )
    }
}
