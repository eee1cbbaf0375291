package com.calrolia.tv.offline

import com.calrolia.tv.remote.EntitlementReading

/**
 * Decides whether downloads may start or play, and what an entitlement
 * reading means for them. Holds the refusal strings so they are the same
 * everywhere they are shown.
 */
object DownloadGate {

    /** Shown when downloads are not unlocked. */
    const val NOT_UNLOCKED =
        "Downloads are part of watching away from home. Unlock Anywhere to keep copies on this device."

    /** Shown when new downloads have been stood down. */
    const val STOOD_DOWN =
        "New downloads are paused because this device is no longer unlocked. " +
            "What you have already downloaded stays on this device and still plays."

    /** May a download start at all. */
    fun mayStart(entitled: Boolean): Boolean = entitled

    /**
     * May a title already on this device be played.
     *
     * Always: playing it is reading a local file, so a lapsed entitlement has
     * nothing to refuse.
     */
    fun mayPlayLocalCopy(): Boolean = true

    /** The one branch the rest of the app needs from a reading. */
    fun onReading(reading: EntitlementReading): RevocationAction =
        if (reading.definitivelyUnentitled) RevocationAction.StandDown else RevocationAction.CarryOn
}
