package com.calrolia.tv.library

/**
 * One selectable row in the sliding blades.
 *
 * [label] is the display text. [active] marks the currently-active choice
 * within its blade.
 */
data class BladeRow(
    val label: String,
    val active: Boolean,
)
