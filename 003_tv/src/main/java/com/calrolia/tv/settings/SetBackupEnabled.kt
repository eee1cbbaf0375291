/*
 * Flips backup on or off by sending the opposite of the readout's enabled flag.
 */
package com.calrolia.tv.settings

import com.calrolia.tv.library.admin.BackupReadout
import com.calrolia.tv.library.admin.LibraryAdminFlow

suspend fun LibraryAdminFlow.setBackupEnabled(readout: BackupReadout) {
    // The readout must match the current state; if enabled is true, false is sent.
    setBackupEnabled(!readout.enabled)
}
