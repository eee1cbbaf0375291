/*
 * Saves the typed text as the server name, then closes the rename step only on success.
 */
package com.calrolia.tv.settings

import androidx.compose.runtime.MutableState

import com.calrolia.tv.library.admin.LibraryAdminFlow

internal class RenameServerAction(
    private val flow: LibraryAdminFlow,
    private val renameStep: InlineStep,
    private val typedDelegate: MutableState<String>,
) {
    suspend operator fun invoke() {
        // A null result, or one whose ok is false, leaves the rename step open.
        if (flow.setServerName(typedDelegate.value)
                ?.ok == true
        ) renameStep.close()
    }
}
