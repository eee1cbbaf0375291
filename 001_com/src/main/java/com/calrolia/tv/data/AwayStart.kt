/*
 * Decides whether an automatic away choice started playback below the source bitrate, and whether
 * that lowering still holds.
 */
package com.calrolia.tv.data

object AwayStart {
    fun loweredByLink(
        autoChose: Boolean,
        capBps: Long?,
        sourceBitrateBps: Long?,
        directPlay: Boolean,
    ): Boolean {
        if (!autoChose || directPlay) return false
        // Only a known cap below STANDARD_BPS counts as lowering.
        if (capBps == null || capBps >= RemoteRungs.STANDARD_BPS) return false
        if (sourceBitrateBps == null || sourceBitrateBps <= 0L) return false
        return capBps < sourceBitrateBps
    }

    /**
     * Stays true if playback is lowered now, or if it started lowered and the cap is still the
     * same non-null value.
     */
    fun stillLowered(
        startedLowered: Boolean,
        startedCapBps: Long?,
        nowCapBps: Long?,
        nowLowered: Boolean,
    ): Boolean =
        nowLowered || (startedLowered && startedCapBps != null && nowCapBps == startedCapBps)
}
