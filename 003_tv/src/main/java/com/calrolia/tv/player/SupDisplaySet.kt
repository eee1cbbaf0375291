/*
 * Holds one PGS display set: its start time in microseconds and its concatenated segment bytes.
 */
package com.calrolia.tv.player

internal class SupDisplaySet(
    val ptsUs: Long,
    val segments: ByteArray,
)
