/*
 * Removes the library carried by a Remove admin act through the admin flow.
 */
package com.calrolia.tv.settings

import com.calrolia.tv.library.admin.AdminAct
import com.calrolia.tv.library.admin.LibraryAdminFlow

suspend fun LibraryAdminFlow.removeLibrary(act: AdminAct) {
    // Any act other than Remove makes this cast throw.
    remove((act as AdminAct.Remove).library)
}
