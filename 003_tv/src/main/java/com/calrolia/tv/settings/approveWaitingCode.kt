package com.calrolia.tv.settings

import com.calrolia.tv.library.admin.LibraryAdminFlow
import com.calrolia.tv.library.admin.PendingCode

/** Approves the Quick Connect code of [row], then hands the step over. */
internal suspend fun approveWaitingCode(
    flow: LibraryAdminFlow,
    row: PendingCode,
    step: InlineStep,
) {
    flow.approveQuickConnect(row.code)
    // Skipped if approval throws; hand-over only follows a completed approval.
    step.handOver()
}
