package com.calrolia.tv.player

/**
 * One selectable subtitle track: its id and the label shown for it.
 */
data class SubtitleChoice(val id: String, val label: String)
