package com.calrolia.tv.library.admin

import com.calrolia.tv.setup.SetupFolderTally

/** Where the surface's load landed. */
sealed interface AdminState {
    data object Loading : AdminState

    /** The server answered but needs an update before the surface can work with it. */
    data object NeedsServerUpdate : AdminState

    /** Nothing answered. */
    data object Unreachable : AdminState

    /** The loaded libraries, with the folder tally and whether that tally is available. */
    data class Ready(
        val libraries: List<AdminLibrary>,
        val tally: SetupFolderTally?,
        val tallyAvailability: DoorAvailability,
    ) : AdminState {
        val offers: List<FolderOffer> get() = tally?.let { addOffers(it, libraries) }.orEmpty()
        /**
         * Recomputed on each read; a null tally yields an empty list, so no mount counts as
         * missing.
         */
        val missingMounts: List<String> get() = tally?.mounts.orEmpty().filterNot { it.exists }.map { it.mount }
        /**
         * Adding needs the tally availability to be PRESENT; any other value blocks it.
         */
        val canAdd: Boolean get() = tallyAvailability == DoorAvailability.PRESENT
    }
}
