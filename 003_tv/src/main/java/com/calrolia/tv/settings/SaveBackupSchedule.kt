/*
 * Sends the chosen backup window, as its wire value, and the keep count to the server, then closes
 * the inline step.
 */
package com.calrolia.tv.settings

import androidx.compose.runtime.MutableState

import com.calrolia.tv.library.admin.BackupSchedule
import com.calrolia.tv.library.admin.LibraryAdminFlow

internal suspend fun LibraryAdminFlow.saveBackupSchedule(
    step: InlineStep,
    window: MutableState<BackupSchedule.Window>,
    keep: MutableState<Int>,
) {
    // Both states are read once here, so edits made during the call are not sent.
    val answer = setBackupSchedule(window.value.wire, keep.value)
    // Close on the server's answer, not on our submission.
    if (answer?.ok == true) step.close()
}
