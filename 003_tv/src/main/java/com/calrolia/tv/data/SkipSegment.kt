package com.calrolia.tv.data

/** A skippable stretch of an item's timeline, in milliseconds. */
data class SkipSegment(
    val kind: SkipKind,
    val startMs: Long,
    val endMs: Long,
)
