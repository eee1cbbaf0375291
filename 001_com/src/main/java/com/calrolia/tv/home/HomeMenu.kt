/*
 * Builds sidebar rows as Library entries for the television and hub menus, using reserved ids and
 * types to mark rows that are not real libraries. Every non-empty result ends with the shared
 * tail: an optional Update Now row, then Settings.
 */
package com.calrolia.tv.home

import com.calrolia.tv.model.Library

object HomeMenu {
    const val YOUR_LIBRARY: String = "Your Library"
    const val YOUR_LIBRARY_ID: String = "__yourlibrary__"
    const val YOUR_LIBRARY_TYPE: String = "yourlibrary"
    const val UPDATE_NOW: String = "Update Now"
    const val UPDATE_ID: String = "__update__"
    const val UPDATE_TYPE: String = "update"
    const val SETTINGS: String = "Settings"
    const val SETTINGS_ID: String = "__settings__"
    const val RETRY: String = "Retry"
    const val RETRY_ID: String = "__retry__"
    const val RECONNECT: String = "Reconnect"
    const val RECONNECT_ID: String = "__reconnect__"
    const val DOWNLOADS: String = "Downloads"
    const val DOWNLOADS_ID: String = "__downloads__"

    /**
     * Case order sets priority: hasLibraries beats loading, so hasLibraries=true, loading=true,
     * update=false gives Your Library, Settings; loading with no libraries gives an empty list.
     */
    fun television(hasLibraries: Boolean, loading: Boolean, update: Boolean): List<Library> =
        when {
            hasLibraries -> listOf(yourLibrary()) + tail(update)
            loading -> emptyList()
            else -> listOf(row(RETRY_ID, RETRY, "retry")) + tail(update)
        }

    enum class HubPhase { Connecting, Ready, Unreachable }

    fun hub(
        phase: HubPhase,
        hasLibraries: Boolean,
        downloadsHeld: Boolean,
        update: Boolean,
    ): List<Library> = when (phase) {
        HubPhase.Connecting -> emptyList()

        // Unreachable lists Reconnect, then Downloads only when downloadsHeld, then the tail;
        // downloadsHeld=true, update=true gives Reconnect, Downloads, Update Now, Settings.
        HubPhase.Unreachable -> buildList {
            add(row(RECONNECT_ID, RECONNECT, "reconnect"))
            if (downloadsHeld) add(row(DOWNLOADS_ID, DOWNLOADS, "downloads"))
            addAll(tail(update))
        }

        HubPhase.Ready -> buildList {
            // Ready without libraries yields only Settings, plus Update Now when update is true.
            if (hasLibraries) add(yourLibrary())
            addAll(tail(update))
        }
    }

    private fun yourLibrary(): Library = row(YOUR_LIBRARY_ID, YOUR_LIBRARY, YOUR_LIBRARY_TYPE)

    private fun tail(update: Boolean): List<Library> = buildList {
        if (update) add(row(UPDATE_ID, UPDATE_NOW, UPDATE_TYPE))
        add(row(SETTINGS_ID, SETTINGS, "settings"))
    }

    private fun row(id: String, name: String, type: String): Library = Library(id, name, type)
}
