/*
 * Loads the library list by calling the admin flow's load method.
 */
package com.calrolia.tv.settings

import com.calrolia.tv.library.admin.LibraryAdminFlow

suspend fun LibraryAdminFlow.loadLibraries() {
    load()
}
