package com.calrolia.tv.data

/**
 * One account's last measured link: the cap derived from it, when it was taken, and whether
 * the probe failed.
 */
data class LinkMeasurement(
    val capBps: Long,
    val atEpochMs: Long,
    val probeFailed: Boolean = false,
)
