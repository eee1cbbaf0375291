package com.calrolia.tv.library.admin

import com.calrolia.tv.setup.SetupFolder

/** The open sub-flow of admin mode; [None] is the plain wall. */
sealed interface AdminAct {
    /**
     * None holds no state, so every return to the plain wall compares equal. Acts carrying a
     * library compare by their fields.
     */
    data object None : AdminAct

    /** Add a library. */
    data object Add : AdminAct

    /** Rename sheet for [library]. */
    data class Rename(val library: AdminLibrary) : AdminAct

    /** Add-root sheet for [library]; [folder] is the picked folder, if any. */
    data class AddRoot(val library: AdminLibrary, val folder: SetupFolder? = null) : AdminAct

    /** Change-type sheet for [library]. */
    data class ChangeType(val library: AdminLibrary) : AdminAct

    /** Remove sheet for [library]; [confirmed] marks the confirmation step. */
    data class Remove(val library: AdminLibrary, val confirmed: Boolean = false) : AdminAct

    /** Repoint folder picker. */
    data object Repoint : AdminAct
}
