package com.calrolia.tv.audiobook

/**
 * One chapter or file of an audiobook, in the order it plays. A single-file audiobook has exactly one;
 * a chaptered one has many.
 *
 * [id] is the part's own item id (it plays as one). [number] is its 1-based position, taken from the
 * server's own ordering when it gives one.
 */
data class AudiobookPart(
    val id: String,
    val label: String,
    val number: Int,
    /** 0 when the server doesn't say. */
    val durationMs: Long = 0,
    /** 0 when none; otherwise where to pick the part up. */
    val resumePositionMs: Long = 0,
    /** Finished, so it reads as done rather than 0%. */
    val played: Boolean = false,
    /** The listener paused this part last time. */
    val paused: Boolean = false,
)
