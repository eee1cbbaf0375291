package com.calrolia.tv.settings

import com.calrolia.tv.library.admin.FolderOffer
import com.calrolia.tv.library.admin.LibraryAdminFlow
import com.calrolia.tv.setup.LibraryTyping

/** Adds the offered folder as a library of the given kind. */
internal class AddLibraryOfKindAction(
    private val flow: LibraryAdminFlow,
    private val offer: FolderOffer,
    private val kind: LibraryTyping.LibraryKind,
) {
    /**
     * Offer and kind are fixed when the action is built, so every run adds the same pair.
     */
    suspend fun run() { flow.addLibrary(offer, kind) }
}
