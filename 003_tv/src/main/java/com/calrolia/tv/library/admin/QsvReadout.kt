package com.calrolia.tv.library.admin

/**
 * Whether QuickSync (QSV) is on, and whether that could be told at all.
 */
data class QsvReadout(
    /** False when the state could not be read. */
    val known: Boolean = false,
    val on: Boolean = false,
)
