/*
 * Sets discovery to the opposite of the held intended flag.
 */
package com.calrolia.tv.settings

import com.calrolia.tv.library.admin.LibraryAdminFlow

internal class ToggleDiscoveryAction(
    private val flow: LibraryAdminFlow,
    private val intended: Boolean,
) {
    /**
     * For example, intended true sends false to the flow.
     */
    suspend operator fun invoke() { flow.setDiscovery(!intended) }
}
