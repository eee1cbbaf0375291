/*
 * Lets settings code trigger the admin flow's backup load from one call.
 */
package com.calrolia.tv.settings

import com.calrolia.tv.library.admin.LibraryAdminFlow

suspend fun LibraryAdminFlow.loadBackup() {
    loadBackup()
}
