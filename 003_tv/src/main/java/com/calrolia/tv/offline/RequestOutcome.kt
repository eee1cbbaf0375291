package com.calrolia.tv.offline

/** What happened when the user asked for a download. */
sealed interface RequestOutcome {
    /** In the queue. */
    data class Queued(val item: OfflineDownload) : RequestOutcome

    /** Refused — the message says why. */
    data class Refused(val message: String) : RequestOutcome

    /** Already held locally. */
    data class AlreadyHave(val item: OfflineDownload) : RequestOutcome
}
