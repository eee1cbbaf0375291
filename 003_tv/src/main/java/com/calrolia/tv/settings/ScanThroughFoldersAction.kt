package com.calrolia.tv.settings

import com.calrolia.tv.library.admin.LibraryAdminFlow
import com.calrolia.tv.library.admin.ScanDoorKind

/** Looks through the library folders for the given scan door. */
internal class ScanThroughFoldersAction(
    private val flow: LibraryAdminFlow,
    private val door: ScanDoorKind,
) {
    /**
     * The door is fixed at construction, so every call looks through folders for that same door.
     */
    suspend operator fun invoke() { flow.lookThroughFolders(door) }
}
