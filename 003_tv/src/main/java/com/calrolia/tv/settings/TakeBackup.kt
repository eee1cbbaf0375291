/*
 * Requests a backup through the library admin flow's takeBackup call.
 */
package com.calrolia.tv.settings

import com.calrolia.tv.library.admin.LibraryAdminFlow

suspend fun LibraryAdminFlow.takeBackup() {
    takeBackup()
}
