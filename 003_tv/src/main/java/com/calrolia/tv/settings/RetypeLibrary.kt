/*
 * Retypes the library carried by a ChangeType admin act through the admin flow.
 */
package com.calrolia.tv.settings

import com.calrolia.tv.library.admin.AdminAct
import com.calrolia.tv.library.admin.LibraryAdminFlow

suspend fun LibraryAdminFlow.retypeLibrary(act: AdminAct) {
    // Any act other than ChangeType makes this cast throw.
    retype((act as AdminAct.ChangeType).library)
}
