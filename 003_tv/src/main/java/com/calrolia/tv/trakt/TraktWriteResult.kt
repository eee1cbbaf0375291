package com.calrolia.tv.trakt

/**
 * The outcome of a Trakt write.
 *
 * Sealed, so a `when` over it can be exhaustive.
 */
sealed interface TraktWriteResult {

    /** Nothing was sent to Trakt. */
    data object NotSent : TraktWriteResult

    /** Trakt accepted the write; [outcome] describes what it recorded. */
    data class Sent(val outcome: TraktWatchOutcome) : TraktWriteResult

    /** An identical play was already recorded; the window ends at [untilEpochMs]. */
    data class Duplicate(val untilEpochMs: Long) : TraktWriteResult

    /**
     * A check-in is already active until [untilEpochMs], so the write was not sent. This is distinct
     * from [Duplicate].
     */
    data class Deferred(val untilEpochMs: Long) : TraktWriteResult

    /**
     * Trakt refused the write. [upgradeUrl] is carried separately from [kind].
     */
    data class Refused(val kind: TraktRefusal, val upgradeUrl: String?) : TraktWriteResult

    /** The account is not authorised. */
    data object Unauthorized : TraktWriteResult

    /** No usable internet connection. */
    data object Offline : TraktWriteResult

    /** The write failed with HTTP [status]. */
    data class Failed(val status: Int) : TraktWriteResult
}
