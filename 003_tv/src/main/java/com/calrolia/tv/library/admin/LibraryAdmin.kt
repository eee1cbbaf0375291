package com.calrolia.tv.library.admin

import com.calrolia.tv.setup.LibraryTyping
import com.calrolia.tv.setup.LibraryTypingCopy
import com.calrolia.tv.setup.MediaContentClass
import com.calrolia.tv.setup.SetupFolder
import com.calrolia.tv.setup.SetupFolderTally
import java.util.Locale

/** Whether a status the door returned means the route is not there. */
fun doorIsMissing(status: Int): Boolean = status == 404 || status == 405

/** What the door answering a status means for the panel's button. */
fun availabilityOf(status: Int): DoorAvailability = when {
    // A status of 0 counts as no answer at all and is checked first, so it never reaches the
    // missing-route test.
    status == 0 -> DoorAvailability.UNREACHABLE
    // Both 404 and 405 mean the server lacks the route, so the button asks for a server update;
    // any other status, errors included, counts as present.
    doorIsMissing(status) -> DoorAvailability.NEEDS_SERVER_UPDATE
    else -> DoorAvailability.PRESENT
}

/**
 * The folders worth offering to add: those no library covers yet, each with a suggested name not already taken by an existing library.
 */
fun addOffers(tally: SetupFolderTally, existing: List<AdminLibrary>): List<FolderOffer> {
    // uniqueName compares lowercased names, as the set-up plan keeps them.
    val taken = existing.map { it.name.lowercase(Locale.ROOT) }.toSet()
    // Folders already covered by a library are dropped here, before any name is suggested.
    // A folder with no media is no offer: typeFor refuses it, as the set-up plan does.
    return tally.folders.filter { it.existingLibrary == null && it.dominantClass != MediaContentClass.NONE }.map { folder ->
        val hint = LibraryTyping.nameHintFor(folder.name)
        // The same hint feeds both the type and the suggested name, so the two agree.
        val kind = LibraryTyping.typeFor(folder.dominantClass, hint, folder.hasSeasonFolders)
        FolderOffer(
            folder = folder,
            proposedName = LibraryTyping.uniqueName(LibraryTyping.libraryNameFor(folder.name, hint, kind), folder.name, taken),
            kind = kind,
            evidence = LibraryTypingCopy.evidence(folder, folder.dominantClass, hint, kind),
        )
    }
}

/** Of the tally's folders, those not yet a root of [library]. */
fun rootOffers(tally: SetupFolderTally, library: AdminLibrary): List<SetupFolder> =
    tally.folders.filter { it.path !in library.roots }
