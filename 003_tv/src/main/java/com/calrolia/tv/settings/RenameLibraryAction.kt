/*
 * Renames the held library through the admin flow, using the text typed into the state.
 */
package com.calrolia.tv.settings

import androidx.compose.runtime.MutableState

import com.calrolia.tv.library.admin.AdminLibrary
import com.calrolia.tv.library.admin.LibraryAdminFlow

internal class RenameLibraryAction(
    private val flow: LibraryAdminFlow,
    private val library: AdminLibrary,
    private val typedDelegate: MutableState<String>,
) {
    /**
     * The text is read when this is invoked, not when the action is built.
     */
    suspend operator fun invoke() { flow.rename(library, typedDelegate.value) }
}
