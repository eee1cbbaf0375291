/*
 * Turns discovery on through the admin flow; it always passes true.
 */
package com.calrolia.tv.settings

import com.calrolia.tv.library.admin.LibraryAdminFlow

internal class EnableDiscoveryAction(
    private val flow: LibraryAdminFlow,
) {
    suspend operator fun invoke() { flow.setDiscovery(true) }
}
