/*
 * Asks the admin flow to load quick connect each time this is invoked.
 */
package com.calrolia.tv.settings

import com.calrolia.tv.library.admin.LibraryAdminFlow

internal class LoadQuickConnectAction(
    private val flow: LibraryAdminFlow,
) {
    suspend operator fun invoke() { flow.loadQuickConnect() }
}
