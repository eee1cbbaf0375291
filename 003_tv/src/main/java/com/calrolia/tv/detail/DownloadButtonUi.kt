package com.calrolia.tv.detail

import com.calrolia.tv.offline.DownloadState
import com.calrolia.tv.offline.OfflineDownload
import com.calrolia.tv.offline.rowStatus

/**
 * What the detail screen's download button should say and whether activating
 * it should ask for confirmation first. Only a completed download confirms;
 * every other state names itself and acts.
 */
data class DownloadButtonUi(val label: String, val confirmBeforeAct: Boolean = false, val note: String? = null) {
    companion object {
        fun of(entry: OfflineDownload?, defaultQualityLabel: String, note: String? = null): DownloadButtonUi = when (entry?.state) {
            // With no entry recorded, offer a fresh download at the default quality.
            null -> DownloadButtonUi("Download - $defaultQualityLabel", confirmBeforeAct = false, note = note)
            // The label is taken from rowStatus for this entry rather than fixed text.
            DownloadState.RUNNING -> DownloadButtonUi(rowStatus(entry), confirmBeforeAct = false, note = note)
            DownloadState.QUEUED -> DownloadButtonUi("Waiting to download", confirmBeforeAct = false, note = note)
            DownloadState.PAUSED -> DownloadButtonUi("Download paused - try again", confirmBeforeAct = false, note = note)
            // surface WHY it stopped rather than a flat "stopped".
            DownloadState.FAILED -> DownloadButtonUi(
                "Download stopped - try again",
                confirmBeforeAct = false,
                note = entry.lastError ?: note,
            )
            // The only state that asks for confirmation first; every other state acts on
            // activation.
            DownloadState.COMPLETE -> DownloadButtonUi("Downloaded - plays anywhere", confirmBeforeAct = true, note = note)
        }
    }
}
