/*
 * Adds a setup folder's path as a root of the library named in an admin act.
 */
package com.calrolia.tv.settings

import com.calrolia.tv.library.admin.AdminAct
import com.calrolia.tv.library.admin.LibraryAdminFlow
import com.calrolia.tv.setup.SetupFolder

suspend fun LibraryAdminFlow.addLibraryRoot(
    act: AdminAct,
    folder: SetupFolder,
) {
    // Only AddRoot acts are accepted here; passing any other act makes the cast throw.
    addRoot((act as AdminAct.AddRoot).library, folder.path)
}
