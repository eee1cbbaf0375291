/*
 * Adds the held folder offer as a library through the admin flow, without naming a kind.
 */
package com.calrolia.tv.settings

import com.calrolia.tv.library.admin.FolderOffer
import com.calrolia.tv.library.admin.LibraryAdminFlow

internal class AddDefaultLibraryAction(
    private val flow: LibraryAdminFlow,
    private val offer: FolderOffer,
) {
    suspend fun run() { flow.addLibrary(offer) }
}
