package com.calrolia.tv.library.admin

import com.calrolia.tv.setup.LibraryTyping
import com.calrolia.tv.setup.LibraryTypingCopy
import com.calrolia.tv.setup.SetupFolder

/**
 * One suggested library: the folder, the name proposed for it, its kind and the evidence
 * behind the suggestion.
 */
data class FolderOffer(
    val folder: SetupFolder,
    val proposedName: String,
    val kind: LibraryTyping.LibraryKind,
    val evidence: String,
) {
    /**
     * Read through from [folder] on every access, so it always matches the folder.
     */
    val path: String get() = folder.path

    /**
     * Derived from [kind] on every read rather than stored, so copies stay consistent.
     */
    val kindLabel: String get() = LibraryTypingCopy.kindLabel(kind)
}
